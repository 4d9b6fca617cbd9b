/*
 * Moxy view for the login screen. AddToEndSingle state is replayed when the view reattaches, while
 * OneExecution events such as errors and opening the SMS screen run once.
 */
package login

import auth.AuthType
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface LoginView : MvpView {
    @OneExecution
    fun showLoadError()

    @AddToEndSingle
    fun setShimmerVisible(value: Boolean)

    @AddToEndSingle
    fun setProgressVisible(value: Boolean)

    @AddToEndSingle
    fun showTypes(types: List<LoginType>)

    @OneExecution
    fun openSmsScreen(phone: String, type: AuthType)
}
