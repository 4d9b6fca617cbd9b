/*
 * Moxy view contracts for choosing a payment type and entering change, a fade helper, and an
 * adapter listing payment items by their type's title. Lists and progress are replayed to a
 * recreated view; selections and confirmations run once.
 */
package checkout

import adapters.TextRowsAdapter
import android.view.View
import delivery.DeliveryOption
import models.PaymentItem
import models.PaymentType
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface CartPaymentView : MvpView {
    @AddToEndSingle
    fun showPaymentItems(paymentItems: List<PaymentItem>, indexUpdate: List<Int>)

    @OneExecution
    fun onPaymentTypeSelected(paymentType: PaymentType?, deliveryType: DeliveryOption.DeliveryType?)

    @AddToEndSingle
    fun showProgress(value: Boolean)
}

interface CartChangeView : MvpView {
    @OneExecution
    fun onChangeConfirmed()

    @AddToEndSingle
    fun showChange(amountClean: Float, banknotes: List<Int>)
}

/**
 * Animates only alpha over 200 ms; visibility is left as it was.
 */
fun View.animateClose(isShown: Boolean) {
    animate().alpha(if (isShown) 1f else 0f).setDuration(200L)
}

class PaymentTypesAdapter(onClick: (PaymentItem) -> Unit) : TextRowsAdapter<PaymentItem>(emptyList(), { it.type.title }, onClick)
