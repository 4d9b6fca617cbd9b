/*
 * Moxy view commands. OneExecution calls run once and are not replayed to a reattached view, while
 * AddToEndSingle keeps only the latest call of each method for replay.
 */
package deliveryflow

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface DeliveryFlowView : MvpView {
    @OneExecution
    fun openDelivery()

    @OneExecution
    fun selectCity()

    @AddToEndSingle
    fun setLoadingVisible(value: Boolean)

    @AddToEndSingle
    fun setErrorVisible(value: Boolean)
}
