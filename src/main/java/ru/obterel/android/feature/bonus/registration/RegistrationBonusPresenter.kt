/*
 * Drives bonus card registration: it preloads the user's profile and the bonus program together,
 * keeps the edited fields in memory, validates them on submit and sends them to the server. Name
 * edits are checked for digits as the user types. The birthday promotion shows only when no
 * birthday is known.
 */
package ru.obterel.android.feature.bonus.registration

import com.google.gson.JsonObject
import credentials.CredentialStore
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Date
import javax.inject.Inject
import moxy.MvpPresenter
import ru.obterel.android.network.ShopApi
import schedulers.io
import views.RegistrationBonusView

class RegistrationBonusPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore
) : MvpPresenter<RegistrationBonusView>() {

    private val disposables = CompositeDisposable()
    private val authorization get() = "Bearer ${credentialStore.token}"
    /**
     * Fields start from the profile and each edit overwrites them; submit reads them.
     */
    private var name = ""
    private var surname = ""
    private var gender: Int? = null
    private var birthday: Date? = null

    override fun onFirstViewAttach() {
        viewState.setProgressVisible(true)
        disposables.add(Single.zip(api.user(authorization), api.bonusProgram(), ::Pair).io().doFinally { viewState.setProgressVisible(false) }.subscribe({ (user, program) ->
            name = user.name.orEmpty()
            surname = user.surname.orEmpty()
            gender = user.sex
            birthday = user.birthday?.date?.let(::Date)
            viewState.bindUser(user)
            viewState.setBirthdayPromotionVisible(birthday == null)
            viewState.setPromoText(program.title, program.id)
        }, viewState::handleError))
    }

    fun onNameChanged(name: String) {
        this.name = name
        // Only warns; the name is stored anyway and checked again on submit.
        if (name.any(Char::isDigit)) viewState.showNameError()
    }

    fun onSurnameChanged(surname: String) = run { this.surname = surname }

    fun onGenderSelected(gender: Int) = run { this.gender = gender }

    fun onBirthdayClick() = viewState.showBirthdayPicker(birthday)

    fun onBirthdaySelected(date: Date) {
        birthday = date
        viewState.setBirthday(date)
    }

    fun onSubmitClick() {
        // Collects every failing field at once, and gender passes only as 1 or 2, so null fails;
        // e.g. a blank surname with no birthday yields SurnameError and BirthdayError together.
        val errors = listOfNotNull(
            RegistrationError.NameError.takeIf { name.isBlank() || name.any(Char::isDigit) },
            RegistrationError.SurnameError.takeIf { surname.isBlank() },
            RegistrationError.GenderError.takeIf { gender != 1 && gender != 2 },
            RegistrationError.BirthdayError.takeIf { birthday == null }
        )
        if (errors.isNotEmpty()) return viewState.showErrors(errors)
        val registration = JsonObject().apply {
            // Names are trimmed only here, so validation sees the untrimmed text, and blank input
            // still fails.
            addProperty("name", name.trim())
            addProperty("surname", surname.trim())
            addProperty("sex", gender)
            // The birthday is sent as epoch milliseconds from Date.time.
            addProperty("birthday", birthday?.time)
        }
        viewState.setProgressVisible(true)
        disposables.add(api.registerBonusCard(authorization, registration).io().doFinally { viewState.setProgressVisible(false) }
            .subscribe({ viewState.notifyResultSent() }, viewState::handleError))
    }

    override fun onDestroy() = disposables.dispose()
}
