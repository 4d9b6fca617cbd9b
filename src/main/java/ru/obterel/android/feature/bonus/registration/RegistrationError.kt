/*
 * Sealed set of registration field errors; each object carries a string resource id, and
 * messageResId returns it so the view can show the message.
 */
package ru.obterel.android.feature.bonus.registration

import ru.obterel.android.R

sealed class RegistrationError(private val message: Int) {
    fun messageResId() = message

    object NameError : RegistrationError(R.string.profile_name)
    object SurnameError : RegistrationError(R.string.bonus_surname)
    object PhoneError : RegistrationError(R.string.phone)
    object GenderError : RegistrationError(R.string.profile_gender)
    object BirthdayError : RegistrationError(R.string.profile_birthday)
}
