package analytics

import android.util.Log
import javax.inject.Inject

/** The login's analytics: the way the user logged in and the screen the login began on (to the event log). */
class AnalyticsUtility @Inject constructor() {

    fun trackLogin(type: AnalyticsLoginType, sourceScreen: String) {
        Log.i("Analytics", "login $type from $sourceScreen")
    }
}

enum class AnalyticsLoginType { SMS, WHATSAPP, WHATSAPP_SMS, TELEGRAM, PHONE }
