/*
 * Keeps tokens in the private credentials SharedPreferences, reading on each get and writing
 * asynchronously with apply; assigning null removes the entry.
 */
package credentials

import android.content.Context

class CredentialStore(context: Context) {

    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    var accessToken: String?
        get() = prefs.getString(ACCESS_TOKEN, null)
        set(value) = prefs.edit().putString(ACCESS_TOKEN, value).apply()

    /**
     * An alias that reads and writes the same stored access token.
     */
    var token: String?
        get() = accessToken
        set(value) {
            accessToken = value
        }

    var pushToken: String?
        get() = prefs.getString("push_token", null)
        set(value) = prefs.edit().putString("push_token", value).apply()

    private companion object {
        const val ACCESS_TOKEN = "access_token"
    }
}
