/*
 * Moxy view for picking a payment card: the last total is replayed to a reattached view, while the
 * card result and state are delivered once.
 */
package views

import models.PaymentCard
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import ru.obterel.android.feature.cart.confirmation.dialog.card.ChooseCardState

interface ChooseCardView : MvpView {
    @AddToEndSingle
    fun showTotal(totalAmountClean: Float)

    @OneExecution
    fun returnSelectedCard(paymentCard: PaymentCard)

    @OneExecution
    fun showState(state: ChooseCardState)
}
