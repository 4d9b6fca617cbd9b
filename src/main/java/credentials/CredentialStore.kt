package credentials

import android.content.Context

/** The user's credentials, kept in the app's preferences. */
class CredentialStore(context: Context) {

    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    var accessToken: String?
        get() = prefs.getString(ACCESS_TOKEN, null)
        set(value) = prefs.edit().putString(ACCESS_TOKEN, value).apply()

    /** The same login token, under the name most screens use. */
    var token: String?
        get() = accessToken
        set(value) {
            accessToken = value
        }

    /** The device's push token, once Firebase gave one. */
    var pushToken: String?
        get() = prefs.getString("push_token", null)
        set(value) = prefs.edit().putString("push_token", value).apply()

    private companion object {
        const val ACCESS_TOKEN = "access_token"
    }
}
