/*
 * Checks PaymentActivity, which shows a payment page in a WebView and finishes with a result
 * chosen from the URLs it is sent to. start builds the activity with prefixed extras. navigate
 * feeds a URL to the WebView's client as if the page had redirected there and returns whether the
 * client handled it itself. Tests then read the finishing state and the result code from the
 * activity's shadow.
 */
package ru.obterel.android.view.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {

    /**
     * Each key gets the shared extra prefix. Booleans go in as Boolean extras; any other value is
     * cast to String, so a value of another type throws ClassCastException.
     */
    private fun start(vararg extras: Pair<String, Any>): PaymentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java)
        extras.forEach { (key, value) ->
            if (value is Boolean) intent.putExtra("ru.goulash.losossir.extra.$key", value)
            else intent.putExtra("ru.goulash.losossir.extra.$key", value as String)
        }
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
    }

    /**
     * The WebView is the first child of the content frame.
     */
    private val PaymentActivity.webView get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * This calls the client's request-based overload directly, as a main-frame redirect GET.
     */
    private fun PaymentActivity.navigate(url: String): Boolean = shadowOf(webView).webViewClient
        .shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    @Test
    fun loadsThePaymentPageAndEndsOnItsResult() {
        val paid = start("PAYMENT_URL" to "https://pay.example/form?order=7")
        assertEquals("https://pay.example/form?order=7", shadowOf(paid.webView).lastLoadedUrl)
        // An ordinary page URL returns false, so the WebView loads it and the activity stays open.
        assertFalse(paid.navigate("https://pay.example/step2"))
        assertFalse(paid.isFinishing)
        // A result URL with success=1 finishes the activity with RESULT_OK; with success=0 it
        // finishes with RESULT_CANCELED.
        paid.navigate("https://shop.example/result?success=1")
        assertTrue(paid.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(paid).resultCode)

        val unpaid = start("PAYMENT_URL" to "https://pay.example/form")
        unpaid.navigate("https://shop.example/result?success=0")
        assertTrue(unpaid.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unpaid).resultCode)

        val older = start("PAYMENT_URL" to "https://pay.example/form")
        // The older String overload of shouldOverrideUrlLoading is handled the same way.
        shadowOf(older.webView).webViewClient.shouldOverrideUrlLoading(older.webView, "https://shop.example/result?success=1")
        assertTrue(older.isFinishing)
    }

    @Test
    fun bankAppLinkOpensOutside() {
        val activity = start("PAYMENT_URL" to "https://pay.example/form")
        // A non-web scheme returns true and is opened with ACTION_VIEW carrying the same URI.
        assertTrue(activity.navigate("bank100000000111://pay?id=1"))
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("bank100000000111://pay?id=1", opened.dataString)
    }

    @Test
    fun qrPaymentWithoutBankAppEndsWithError() {
        // With checkActivities on, starting an activity that nothing resolves throws, which here
        // stands for having no bank app installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val activity = start("QR_URL" to "https://qr.nspk.ru/AD100004BAL7227F9BNP6KNE007J9B3K", "CAN_CLOSE" to false)
        assertTrue(activity.isFinishing)
        // The activity finishes straight away with result code 66.
        assertEquals(66, shadowOf(activity).resultCode)
    }

    @Test
    fun backDoesNotCloseWhileOnlyTheResultMayClose() {
        val activity = start("PAYMENT_URL" to "https://pay.example/form", "CAN_CLOSE" to false)
        // When CAN_CLOSE is false, back leaves the activity open, so only a result URL closes it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }
}
