/*
 * View contract for choosing bonuses and promo codes. State commands keep only their latest call
 * and are replayed to a reattached view; these include loading flags, checked switches and the
 * bonus, promo and event lists. Dialogs, errors, confirmations and the overlap setup run once and
 * are not replayed.
 */
package presentation

import models.BonusesModel
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import promo.Promo
import ru.obterel.android.feature.cart.confirmation.dialog.partial.PartialPaymentDialog

interface BonusesAndPromocodesView : MvpView {
    @AddToEndSingle
    fun notifyLoading(value: Boolean)

    @AddToEndSingle
    fun showBonuses(model: BonusesModel)

    @OneExecution
    fun showPartialPaymentDialog(model: PartialPaymentDialog.Model)

    @AddToEndSingle
    fun showPromoevents(promoevents: List<Promo>)

    @AddToEndSingle
    fun setApplyButtonLoading(isLoading: Boolean)

    @OneExecution
    fun showPromoEventDialog(promoevent: Promo, isNewPromo: Boolean)

    @OneExecution
    fun setupOverlapListener()

    @AddToEndSingle
    fun showEvents(events: List<Promo>)

    @OneExecution
    fun setPromocodeApplied(isSuccess: Boolean)

    @AddToEndSingle
    fun setBonusesChecked(isChecked: Boolean)

    @AddToEndSingle
    fun setPromocodesChecked(isChecked: Boolean)

    @OneExecution
    fun showBonusesError()

    @OneExecution
    fun showPromoConfirmation(newPromoId: Int, previousPromoId: Int)

    @OneExecution
    fun showError(message: String?)
}
