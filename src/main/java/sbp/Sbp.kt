/*
 * Declares the view contract for an SBP payment screen and an adapter that lists payment members
 * by bank name. Under Moxy, loading and members replay only their latest call to a re-attached
 * view, while openPayment runs once.
 */
package sbp

import adapters.TextRowsAdapter
import model.PaymentMember
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface SbpPaymentView : MvpView {
    @AddToEndSingle
    fun showLoading(show: Boolean)

    @AddToEndSingle
    fun showMembers(members: List<PaymentMember>)

    @OneExecution
    fun openPayment(url: String, qrUrl: String, bankInvoiceId: String, intentUrl: String)
}

class SbpPaymentAdapter(onClick: (PaymentMember) -> Unit) : TextRowsAdapter<PaymentMember>(emptyList(), { it.bankName }, onClick)
