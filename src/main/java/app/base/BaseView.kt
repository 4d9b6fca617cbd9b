/*
 * Shared Moxy commands for messages and errors; every one is OneExecution, so a reattached view
 * never replays an old toast or error.
 */
package app.base

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface BaseView : MvpView {
    @OneExecution
    fun showMessage(message: Int)

    @OneExecution
    fun showFormattedMessage(resId: Int, vararg formatArgs: Any)

    @OneExecution
    fun showError(error: String?)

    @OneExecution
    fun handleError(e: Throwable)

    @OneExecution
    fun showDefaultError()
}
