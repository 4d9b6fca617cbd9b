/*
 * Writes each login's type and source screen to Logcat under the Analytics tag; the enum lists the
 * login types it accepts.
 */
package analytics

import android.util.Log
import javax.inject.Inject

class AnalyticsUtility @Inject constructor() {

    fun trackLogin(type: AnalyticsLoginType, sourceScreen: String) {
        Log.i("Analytics", "login $type from $sourceScreen")
    }
}

enum class AnalyticsLoginType { SMS, WHATSAPP, WHATSAPP_SMS, TELEGRAM, PHONE }
