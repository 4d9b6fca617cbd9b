/*
 * View contract for a courier-tracking screen; each command keeps only its latest call in the view
 * state for replay.
 */
package order

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

@AddToEndSingle
interface CourierPositionView : MvpView {
    fun setProgressVisible(isShow: Boolean)
    fun setDeliveryType(deliveryType: String?)
    fun showCourierPosition(latitude: Double, longitude: Double)
}
