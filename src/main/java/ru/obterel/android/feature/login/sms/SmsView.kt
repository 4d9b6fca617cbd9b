/*
 * Declares what the SMS code screen can show. AddToEndSingle commands keep only their latest call
 * and replay it to a view that reattaches. OneExecution commands, such as opening links or sending
 * the result, run once.
 */
package ru.obterel.android.feature.login.sms

import auth.AuthType
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface SmsView : MvpView {
    @AddToEndSingle
    fun setLoading(value: Boolean)

    @AddToEndSingle
    fun setErrorState(error: Boolean = false)

    @AddToEndSingle
    fun showAuthType(phone: String, authType: AuthType)

    @AddToEndSingle
    fun showTimer(second: Int, authType: AuthType)

    @OneExecution
    fun openUrl(app: String?, web: String?)

    @OneExecution
    fun sendResult(isSkipped: Boolean, loginType: AuthType)

    @OneExecution
    fun focusFirstEmptyCode()
}
