/*
 * Helpers the app tests share: polling the main looper until a condition holds, launching
 * MainActivity with preset local state, and completing a payment page.
 */
package testing

import android.os.Looper
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf

/**
 * Runs up to 150 rounds of idling the main looper, checking and sleeping 20 ms, which is about 3 s
 * of sleep in all. A condition that throws counts as false for that round.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idle()
        if (runCatching(condition).getOrDefault(false)) return
        Thread.sleep(20)
    }
    throw AssertionError("not seen: $what")
}

fun startApp(token: String?, intent: android.content.Intent? = null) = launchApp(token, intent).get()

/**
 * Stores the token, with null meaning logged out, sets city 1 and marks the tutorial as shown
 * before building the activity, so the app starts on its main screen. Returns the controller after
 * setup.
 */
fun launchApp(token: String?, intent: android.content.Intent? = null) = run {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    credentials.CredentialStore(app).token = token
    ru.obterel.android.data.cache.AppCache(app).cityId = 1
    appsettings.AppSettings(app).setTutorialShown()
    org.robolectric.Robolectric.buildActivity(ru.obterel.android.MainActivity::class.java, intent).setup()
}

/**
 * Builds PaymentActivity from the same intent and fetches PAYMENT_URL without following redirects,
 * taking its Location header. It feeds that location to the page's client as a redirect, then
 * delivers the resulting code to the caller's activity and returns it.
 */
fun gateway(activity: android.app.Activity, intent: android.content.Intent): Int {
    val page = org.robolectric.Robolectric.buildActivity(ru.obterel.android.view.activity.PaymentActivity::class.java, intent).setup().get()
    val url = intent.getStringExtra("ru.goulash.losossir.extra.PAYMENT_URL")!!
    val location = okhttp3.OkHttpClient.Builder().followRedirects(false).build().newCall(okhttp3.Request.Builder().url(url).build()).execute().header("Location")!!
    val webView = page.requireViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(location)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
    val result = shadowOf(page).resultCode
    shadowOf(activity).receiveResult(intent, result, null)
    return result
}
