/*
 * A Moxy presenter for the profile editing screen. On first attach it loads the profile, copies
 * name and email from it and sets the view's profile, restrictions and birthday state. The change
 * callbacks only store values in fields. onSaveClick checks name and email, sends every field to
 * saveProfile and closes the screen on success. removeProfile deletes the account, clears the
 * stored token and cached loyalty info, then opens the main screen.
 */
package ru.obterel.android.feature.profile

import android.util.Patterns
import com.google.gson.JsonObject
import credentials.CredentialStore
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Date
import javax.inject.Inject
import models.User
import moxy.MvpPresenter
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.feature.profile.EditProfileView.ValidationError
import ru.obterel.android.network.ShopApi
import schedulers.io

class EditProfilePresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore,
    private val appCache: AppCache
) : MvpPresenter<EditProfileView>() {

    private val disposables = CompositeDisposable()
    private val authorization get() = "Bearer ${credentialStore.token}"
    /**
     * Stays null until the profile loads; onBirthdayClick treats a null user as editable.
     */
    private var user: User? = null
    private var name = ""
    private var email = ""
    /**
     * sex, birthday, agreement and consent stay null unless the user sets them, and are then sent
     * as JSON nulls.
     */
    private var sex: Int? = null
    private var birthday: Date? = null
    private var agreement: Boolean? = null
    private var consent: Boolean? = null

    override fun onFirstViewAttach() {
        viewState.showLoading(true)
        disposables.add(api.user(authorization).io().doFinally { viewState.showLoading(false) }.subscribe({ user ->
            this.user = user
            name = user.name.orEmpty()
            email = user.email.orEmpty()
            viewState.showProfile(user)
            viewState.applyUserRestrictions(user)
            // birthday.date is passed to Date(long), so it is epoch milliseconds.
            user.birthday?.date?.let { viewState.showBirthday(Date(it)) }
            // The birthday promotion shows only when the profile has no birthday date.
            viewState.setBirthdayPromotionVisible(user.birthday?.date == null)
            viewState.setRemoveProfileVisible(true)
        }, {}))
    }

    fun onNameChanged(name: String) = run { this.name = name }

    fun onEmailChanged(email: String) = run { this.email = email }

    fun onSexSelected(sex: Int) = run { this.sex = sex }

    fun onAgreementChanged(isChecked: Boolean) = run { agreement = isChecked }

    fun onConsentChanged(isChecked: Boolean) = run { consent = isChecked }

    fun onBirthdayClick() {
        // The != false check opens the picker when the user, birthday or canEdit is null, or when
        // canEdit is true; only an explicit false blocks it.
        if (user?.birthday?.canEdit != false) viewState.showBirthdayPicker()
    }

    fun onBirthdaySelected(date: Date) {
        birthday = date
        viewState.showBirthday(date)
    }

    fun onToolbarActionClick() = onSaveClick()

    fun onSaveClick() {
        // Both errors are collected together. A blank name (for example "  ") fails. Email is
        // optional: "" passes, but a non-blank value must match Patterns.EMAIL_ADDRESS, which
        // rejects "a@b" because that pattern needs a dot in the domain.
        val errors = setOfNotNull(
            ValidationError.EMPTY_NAME.takeIf { name.isBlank() },
            ValidationError.UNCORRECT_EMAIL.takeIf { email.isNotBlank() && !Patterns.EMAIL_ADDRESS.matcher(email).matches() }
        )
        if (errors.isNotEmpty()) return viewState.showValidationErrors(errors)
        val changes = JsonObject().apply {
            // Values are sent trimmed, so " Anna " is saved as "Anna".
            addProperty("name", name.trim())
            addProperty("email", email.trim())
            addProperty("sex", sex)
            // The birthday is sent as epoch milliseconds from Date.time.
            addProperty("birthday", birthday?.time)
            addProperty("agreementAccepted", agreement)
            addProperty("consentGiven", consent)
        }
        viewState.showLoading(true)
        // Save errors go to the BaseView's handleError; success closes the screen.
        disposables.add(api.saveProfile(authorization, changes).io().doFinally { viewState.showLoading(false) }
            .subscribe({ viewState.closeScreen() }, viewState::handleError))
    }

    fun removeProfile() {
        disposables.add(api.removeProfile(authorization).io().subscribe({
            // The token is cleared only after the server confirms the deletion.
            credentialStore.token = null
            appCache.loyaltyInfo = null
            viewState.openMainScreen()
        }, {}))
    }

    override fun onDestroy() = disposables.dispose()
}
