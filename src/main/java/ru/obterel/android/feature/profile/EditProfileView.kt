/*
 * A Moxy view contract for profile editing. AddToEndSingle commands hold screen state that is
 * replayed to a view when it attaches again; OneExecution commands are one-off actions such as
 * navigation, the birthday picker and validation errors.
 */
package ru.obterel.android.feature.profile

import java.util.Date
import models.User
import app.base.BaseView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface EditProfileView : BaseView {
    @OneExecution
    fun goBack()

    @AddToEndSingle
    fun showLoading(isVisible: Boolean)

    @AddToEndSingle
    fun showProfile(user: User)

    @OneExecution
    fun openMainScreen()

    @OneExecution
    fun closeScreen()

    @AddToEndSingle
    fun showBirthday(date: Date)

    @OneExecution
    fun showBirthdayPicker()

    @AddToEndSingle
    fun setBirthdayPromotionVisible(isVisible: Boolean)

    @AddToEndSingle
    fun setRemoveProfileVisible(value: Boolean)

    @OneExecution
    fun showValidationErrors(errors: Set<ValidationError>)

    @AddToEndSingle
    fun applyUserRestrictions(user: User)

    /**
     * EditProfilePresenter produces only EMPTY_NAME and UNCORRECT_EMAIL.
     */
    enum class ValidationError { EMPTY_NAME, EMPTY_EMAIL, EMPTY_DATE_BIRTH, UNCORRECT_EMAIL }
}
