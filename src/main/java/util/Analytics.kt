package util

import android.util.Log

/** Screen and event log; no analytics service is named, so it goes to the device log. */
object Analytics {

    fun trackScreen(utility: Utility, screen: String?) {
        Log.i("Analytics", "screen $screen (${utility.context.packageName})")
    }
}
