/*
 * Records analytics calls only as info-level log lines tagged Analytics; screen tracking also adds
 * the app's package name from the given Utility's context.
 */
package util

import analytics.AnalyticsAction
import analytics.AnalyticsEvent
import android.util.Log

object Analytics {

    fun trackScreen(utility: Utility, screen: String?) {
        Log.i("Analytics", "screen $screen (${utility.context.packageName})")
    }

    fun track(action: AnalyticsAction) {
        Log.i("Analytics", "event $action")
    }

    fun logEvent(event: AnalyticsEvent) {
        Log.i("Analytics", "event $event")
    }

    fun logCategory(name: String, id: Int) {
        Log.i("Analytics", "category $id $name")
    }
}
