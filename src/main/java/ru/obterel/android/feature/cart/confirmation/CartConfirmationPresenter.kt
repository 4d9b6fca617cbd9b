package ru.obterel.android.feature.cart.confirmation

import android.util.Patterns
import com.google.gson.Gson
import com.google.gson.JsonObject
import credentials.CredentialStore
import delivery.DeliveryOption
import entities.Cart
import errors.ServerException
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Date
import javax.inject.Inject
import model.Address
import model.CompensationItem
import model.PaymentMethodDefs.PaymentMethodKind
import models.PaymentCard
import models.PaymentType
import models.User
import moxy.MvpPresenter
import mvp.CartConfirmationView
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io
import timepicker.DeliveryTimeDialog

class CartConfirmationPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore,
    private val appCache: AppCache
) : MvpPresenter<CartConfirmationView>() {

    private val disposables = CompositeDisposable()
    private val authorization get() = "Bearer ${credentialStore.token}"
    private var cart: Cart? = null
    private var address: Address? = null
    private var cards = emptyList<User.PayCard>()
    private var paymentType = PaymentType(PaymentMethodKind.UNDEFINED.value, "")
    private var email = ""
    private var compensation: CompensationItem? = null
    private var checkout: ShopApi.Checkout? = null
    private var placedOrder: ShopApi.PlacedOrder? = null
    private var newCard: PaymentCard? = null
    private val deliveryType get() = cart?.deliveryType

    /**
     * The loader is shown once here; every cart change published through appCache triggers a fresh
     * load.
     */
    override fun onFirstViewAttach() {
        viewState.showLoading(true)
        load()
        disposables.add(appCache.cartUpdates.subscribe { load() })
    }

    private fun load() {
        // Checkout and user are fetched together; if either fails the whole draft is reported as
        // failed.
        disposables.add(Single.zip(api.checkout(authorization), api.user(authorization)) { checkout, user -> checkout to user }
            .io()
            .doFinally { viewState.showLoading(false) }
            .subscribe({ (checkout, user) ->
                this.checkout = checkout
                cards = user.payCards
                reload()
            }, { viewState.onOrderDraftFailed() }))
    }

    private fun reload() {
        val checkout = checkout ?: return
        val option = checkout.deliveryOption
        // The "type" string must match a DeliveryType constant name exactly; a missing option or
        // type falls back to DELIVERY.
        val type = option?.get("type")?.asString?.let(DeliveryOption.DeliveryType::valueOf) ?: DeliveryOption.DeliveryType.DELIVERY
        // Built anew on each reload. A delivery date chosen earlier is kept, while the nearest
        // date always comes from the server. Total subtracts the chosen compensation, e.g. 1000
        // with a compensation of 150 gives 850.
        val cart = Cart(
            checkout.items, checkout.itemCount, checkout.totalAmount, checkout.minimumAmount, type,
            purchasedAmount = checkout.purchasedAmount, discount = checkout.discount, bonusesGained = checkout.bonusesGained,
            bonusesLost = checkout.bonusesSpent, deliveryCost = checkout.deliveryCost,
            freeDeliveryThreshold = checkout.freeDeliveryThreshold,
            compensations = listOfNotNull(compensation), total = checkout.total - (compensation?.amount ?: 0f),
            deliveryDate = cart?.deliveryDate ?: Date(checkout.nearestDate), nearestDate = Date(checkout.nearestDate)
        )
        this.cart = cart
        // Only fills an empty field, so a typed email survives reloads.
        if (email.isEmpty()) email = checkout.email.orEmpty()
        address = option?.let { Gson().fromJson(it, Address::class.java) }
        // Apartment details only, e.g. flat "12", blank entrance, floor "3" becomes "кв. 12, этаж
        // 3"; private houses get null.
        val details = address?.takeIf { !it.isPrivateHouse }?.run {
            listOf("кв." to flat, "подъезд" to entrance, "этаж" to floor).filter { !it.second.isNullOrBlank() }.joinToString { "${it.first} ${it.second}" }
        }
        viewState.renderCart(cart, type)
        viewState.showDeliveryTime(cart)
        viewState.showAddress(address?.title ?: "-", "", details, address?.isPrivateHouse, type == DeliveryOption.DeliveryType.SELF)
        viewState.showCompensationOption(checkout.compensations.isNotEmpty())
        showPaymentType()
    }

    private fun showPaymentType() {
        val cart = cart ?: return
        viewState.showPaymentType(paymentType, cart, cards, email)
        // Confirm stays disabled until a method other than UNDEFINED is chosen.
        viewState.setConfirmEnabled(paymentType.code != PaymentMethodKind.UNDEFINED.value, deliveryType, paymentType)
    }

    fun isBonusesHidden() = !appCache.isBonusSystemEnabled || appCache.loyaltyInfo?.account?.personId == null

    fun selectedCardId() = paymentType.cardId

    fun selectedSbpBank(): model.PaymentMember? = null

    fun getBonusesCount() = cart?.bonusesGained ?: 0

    fun onTimeSelectionClick() {
        val cart = cart ?: return
        viewState.showTimePicker(cart.nearestDate ?: Date(), cart.deliveryDate, deliveryType == DeliveryOption.DeliveryType.DELIVERY, false, null)
    }

    /**
     * Mutates the current cart in place; reload carries this date forward.
     */
    fun onTimeDialogShown(dialog: DeliveryTimeDialog) = dialog.setListener { date ->
        cart?.let {
            it.deliveryDate = date
            viewState.showDeliveryTime(it)
        }
    }

    fun onAddressClick() {
        address?.let(viewState::showAddressConfirmation)
    }

    fun onPaidDeliveryClick() {
        cart?.let(viewState::showDeliveryTerms)
    }

    fun onPaymentTypeSelected(type: PaymentType?) {
        paymentType = type ?: return
        // A cryptogram from a previously entered card is dropped whenever the method changes.
        newCard = null
        if (type.code == PaymentMethodKind.NEW_CARD.value) checkout?.let { viewState.showCardChooser(it.cardKey, "") }
        showPaymentType()
    }

    fun onCardSelected(card: PaymentCard) {
        newCard = card
        paymentType = paymentType.copy(title = card.maskedNumber)
        showPaymentType()
    }

    fun onEmailChanged(email: String) {
        this.email = email
    }

    fun onCompensationSelected(id: Int) {
        // An unknown id clears the compensation; reload then recomputes the total.
        compensation = compensations().firstOrNull { it.id == id }
        reload()
    }

    fun compensations() = checkout?.compensations.orEmpty()

    fun onCompensationChosen(item: CompensationItem) = viewState.showCompensations(listOf(item))

    /**
     * These are the methods that require a valid email.
     */
    private val isOnline get() = PaymentMethodKind.fromCode(paymentType.code) in listOf(PaymentMethodKind.CARD_ONLINE, PaymentMethodKind.SBP, PaymentMethodKind.NEW_CARD)

    fun confirmOrder() {
        // Once an order is placed it is reused, so a repeated tap resumes payment instead of
        // placing a second order.
        placedOrder?.let { return onPlaced(it) }
        when {
            paymentType.code == PaymentMethodKind.UNDEFINED.value -> return viewState.showPaymentError()
            // NEW_CARD without entered card data reopens the card chooser.
            paymentType.code == PaymentMethodKind.NEW_CARD.value && newCard == null -> return onPaymentTypeSelected(paymentType)
            isOnline && !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> return viewState.showEmailError(email.isEmpty())
        }
        // Gson stores null values as JsonNull, so an absent card, date or compensation, and the
        // email for offline methods, are sent as null.
        val body = JsonObject().apply {
            addProperty("paymentType", paymentType.code)
            addProperty("cardId", paymentType.cardId)
            addProperty("cryptogram", newCard?.cryptogram)
            addProperty("email", email.takeIf { isOnline })
            addProperty("deliveryDate", cart?.deliveryDate?.time)
            addProperty("compensationId", compensation?.id)
        }
        viewState.showProgress(true)
        disposables.add(api.placeOrder(authorization, body).io()
            .doFinally { viewState.showProgress(false) }
            .subscribe(::onPlaced) { viewState.onOrderDraftFailed() })
    }

    private fun onPlaced(order: ShopApi.PlacedOrder) {
        val time = order.timeChanged
        // Stop list and time changes leave placedOrder unset, so the next confirm places the order
        // again; a time change also moves the cart to the server's date.
        when {
            !order.stopList.isNullOrEmpty() -> viewState.showStopListDialog()
            time != null -> {
                cart?.deliveryDate = Date(time.date)
                viewState.showTimeChanged(time.message, deliveryType, Date(time.date), null, null, null)
            }
            else -> {
                placedOrder = order
                when {
                    // Without a payment URL the order needs no online payment and opens directly.
                    order.paymentUrl == null -> viewState.openOrder(order.orderId)
                    paymentType.code == PaymentMethodKind.SBP.value -> viewState.openSbpPayment(order.paymentUrl, order.paymentUrl, order.number, null)
                    else -> viewState.openCardPayment(order.number.orEmpty(), order.paymentUrl)
                }
            }
        }
    }

    fun checkPaymentStatus(source: String) {
        val orderId = placedOrder?.orderId ?: return
        viewState.showProgress(true)
        // Any status other than "paid", or a failed request, is reported as a failed order.
        disposables.add(api.paymentStatus(authorization, orderId).io()
            .doFinally { viewState.showProgress(false) }
            .subscribe({ if (it["status"].asString == "paid") viewState.openOrder(orderId) else viewState.onOrderDraftFailed() }, { viewState.onOrderDraftFailed() }))
    }

    fun onPaymentDataReceived(token: String) = checkPaymentStatus(token)

    override fun onDestroy() = disposables.dispose()
}
