/*
 * Moxy view for the registration bonus form: user, progress, birthday and promo state keep their
 * latest call for reattached views, while the picker, errors and sent notice run once.
 */
package views

import app.base.BaseView
import java.util.Date
import models.User
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import ru.obterel.android.feature.bonus.registration.RegistrationError

interface RegistrationBonusView : BaseView {
    @OneExecution
    fun showBirthdayPicker(userBirthday: Date?)

    @AddToEndSingle
    fun bindUser(user: User)

    @AddToEndSingle
    fun setProgressVisible(value: Boolean)

    @AddToEndSingle
    fun setBirthdayPromotionVisible(isEnabled: Boolean)

    @AddToEndSingle
    fun setBirthday(time: Date)

    @AddToEndSingle
    fun setPromoText(title: String, id: Int)

    @OneExecution
    fun showErrors(errors: List<RegistrationError>)

    @OneExecution
    fun showNameError()

    @OneExecution
    fun notifyResultSent()
}
