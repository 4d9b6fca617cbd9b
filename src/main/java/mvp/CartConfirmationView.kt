/*
 * Moxy view contract for the cart confirmation screen. AddToEndSingle methods set screen state
 * such as cart, payment type, address, delivery time and loading flags; only the latest call of
 * each is kept and replayed when the view reattaches. OneExecution methods are one-off events,
 * such as errors, dialogs, pickers and navigation to payment, order or main screens, and are
 * delivered once without replay.
 */
package mvp

import model.Address
import entities.Cart
import delivery.DeliveryOption
import java.util.Date
import model.CompensationItem
import models.PaymentCard
import models.PaymentType
import models.User
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import stoplist.StopListNewDialog

interface CartConfirmationView : MvpView {
    @AddToEndSingle
    fun showPaymentType(currentPaymentType: PaymentType, cart: Cart, cards: List<User.PayCard>, userEmail: String)

    @OneExecution
    fun showEmailError(emptyEmail: Boolean)

    @OneExecution
    fun openCardPayment(bankInvoiceId: String, url: String)

    @OneExecution
    fun showPaymentError()

    @AddToEndSingle
    fun setConfirmEnabled(isEnabled: Boolean, type: DeliveryOption.DeliveryType?, paymentTypeModel: PaymentType)

    @OneExecution
    fun openMain()

    @OneExecution
    fun onOrderDraftFailed()

    @OneExecution
    fun openOrder(orderNumber: Int?)

    /**
     * Only url is required; qrUrl, the invoice id and the cached bank package may all be null.
     */
    @OneExecution
    fun openSbpPayment(url: String, qrUrl: String?, bankInvoiceId: String?, bankCachedPackage: String?)

    @AddToEndSingle
    fun showCompensationOption(canUseCompensation: Boolean)

    @OneExecution
    fun showCompensations(compensation: List<CompensationItem>)

    @OneExecution
    fun showStopList(stopList: List<StopListNewDialog.Stop>, isCartEmpty: Boolean)

    @AddToEndSingle
    fun renderCart(cart: Cart, type: DeliveryOption.DeliveryType?)

    @OneExecution
    fun showAddressConfirmation(address: Address)

    @AddToEndSingle
    fun showLoading(show: Boolean)

    @OneExecution
    fun showDeliveryTerms(cart: Cart)

    @OneExecution
    fun showNotice()

    @OneExecution
    fun showCardChooser(key: String, gateway: String)

    @OneExecution
    fun showStopListDialog()

    @OneExecution
    fun showAddressError()

    /**
     * Every argument is nullable, so the view must handle a call that carries no data at all.
     */
    @OneExecution
    fun showTimeChanged(message: String?, type: DeliveryOption.DeliveryType?, date: Date?, gtoken: String?, paymentCard: PaymentCard?, displayTimeZone: String?)

    /**
     * minDate is required, while the current cart date and the time zone may be null.
     */
    @OneExecution
    fun showTimePicker(minDate: Date, currentCartDate: Date?, isDelivery: Boolean, isRestaurant: Boolean, displayTimeZone: String?)

    @AddToEndSingle
    fun showDeliveryTime(cart: Cart)

    @AddToEndSingle
    fun showAddress(title: String, city: String, subtitle: String?, isPrivateHouse: Boolean?, isSelfOrderType: Boolean)

    @OneExecution
    fun showClosestSelfDialog()

    @AddToEndSingle
    fun showProgress(value: Boolean)
}
