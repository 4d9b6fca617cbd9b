/*
 * Moxy commands for the bonus details screen: card info, code and payment percent are kept and
 * replayed to a recreated view, while messages and program info run once.
 */
package bonus

import domain.BonusProgram
import models.User
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import settings.BonusSettings

interface BonusDetailsView : MvpView {
    @OneExecution
    fun showMessage(message: String)

    @AddToEndSingle
    fun showBonusInfo(info: User.BonusCard, program: BonusProgram)

    @OneExecution
    fun showBonusProgramInfo(bonusProgram: BonusProgram, paymentPercent: Int)

    @AddToEndSingle
    fun showCode(url: String?, typeCode: BonusSettings.CodeType)

    @AddToEndSingle
    fun showPaymentPercent(paymentPercent: Int)
}
