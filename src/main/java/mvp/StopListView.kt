/*
 * Moxy view for the stop-list dialog. Progress and the item lists are replayed state, while the
 * finish result and the default error fire once.
 */
package mvp

import entities.StopListItem
import entities.StopListMessage
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface StopListView : MvpView {
    @AddToEndSingle
    fun setProgressVisible(value: Boolean)

    @AddToEndSingle
    fun showStopList(items: List<StopListItem>, title: String, okText: String, cancelText: String)

    @AddToEndSingle
    fun showUnavailableItems(items: List<StopListItem>)

    @AddToEndSingle
    fun showItemsWithMessage(items: List<StopListItem>, mes: StopListMessage)

    @OneExecution
    fun finishWithResult(isNavigateToMenu: Boolean)

    @OneExecution
    fun showDefaultError()
}
