/*
 * Exercises the order screens. start seeds one order, with id 1, number 1001 and total 1220, into
 * the registered user's record on ShopServer and launches MainActivity, optionally with a
 * navigation intent shaped like a notification tap. Screens inside OrderFragment are reached
 * through screen, the fragment in its main_container. Payment runs through paymentPage, which
 * hands the intent PaymentActivity was started with to gateway and returns the result code
 * delivered back. The courier test swaps RxJava's computation scheduler for a TestScheduler and
 * resets the plugins in finally, so later tests get real schedulers.
 */
package ru.obterel.android.feature.order

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.order.OrderFragment
import com.google.gson.JsonParser
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.MainActivity
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.R
import ru.obterel.android.feature.courier.CourierPositionFragment
import testing.AppTest
import testing.gateway
import testing.launchApp
import testing.startApp
import testing.waitFor

class OrdersTest : AppTest() {

    private val token = server.addUser("79990001122")
    /**
     * This is null unless top is an OrderFragment.
     */
    private val screen get() = (top as? OrderFragment)?.childFragmentManager?.findFragmentById(R.id.main_container)
    private fun Fragment.click(id: Int) = requireView().requireViewById<View>(id).performClick()
    /**
     * The first order is read from the server's record on every access, so changes the app sent
     * are visible.
     */
    private val order get() = server.user(token)["orders"].asJsonArray[0].asJsonObject
    private val info get() = screen!!.requireView().requireViewById<TextView>(R.id.info).text

    /**
     * Carries the show_order action and order id 1, the same id start seeds, as an Int extra.
     */
    private val push get() = Intent(app, MainActivity::class.java).putExtra("ru.goulash.losossir.extra.NAVIGATION.ACTION", "show_order")
        .putExtra("ru.goulash.losossir.extra.NAVIGATION.ORDER_ID", 1)

    /**
     * Returns the controller so a test can deliver a later intent to the running activity;
     * activity is set as a side effect.
     */
    private fun start(status: String, intent: Intent? = null) = run {
        server.user(token)["orders"].asJsonArray.add(JsonParser().parse("""{"orderId":1,"number":"1001","status":"$status","total":1220,
            "latitude":55.751,"longitude":37.594}"""))
        launchApp(token, intent).also { activity = it.get() }
    }

    private fun pushed(status: String) {
        start(status, push)
        // The total 1220 appears in the info text only once the order has loaded.
        waitFor("the order") { info.contains("1220") }
    }

    private fun paymentPage(): Int {
        // peek leaves the started activity in the queue, so the nextStartedActivityForResult call
        // below still finds it.
        waitFor("the payment page") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        return gateway(activity, shadowOf(activity).nextStartedActivityForResult.intent)
    }

    @Test
    fun theSideMenuListsTheOrdersAndOpensOne() {
        start("new")
        val row = { activity.requireViewById<View>(R.id.rowOrders) }
        // The orders row counts as ready once its parent container is visible.
        waitFor("side menu") { (row().parent as View).visibility == View.VISIBLE }
        row().performClick()
        val rows = { screen!!.requireView().requireViewById<RecyclerView>(R.id.orders) }
        // A row reads the order number, then the status label and the total in rubles.
        waitFor("the list") { (rows().getChildAt(0) as TextView).text == "Заказ № 1001\nНовый · 1220 ₽" }
        rows().getChildAt(0).performClick()
        waitFor("the order") { info.contains("1220") }
    }

    @Test
    fun anOrderPushWithoutItsIdOpensTheList() {
        // Without the ORDER_ID extra, the same action lands on the order list, which must show the
        // single seeded order.
        start("new", Intent(app, MainActivity::class.java).putExtra("ru.goulash.losossir.extra.NAVIGATION.ACTION", "show_order"))
        waitFor("the list") { screen!!.requireView().findViewById<RecyclerView>(R.id.orders)?.childCount == 1 }
    }

    @Test
    fun aPushTappedWhileTheAppIsOpenOpensTheOrder() {
        val running = start("new")
        waitFor("the catalog") { activity.requireViewById<RecyclerView>(R.id.rvCatalog).childCount > 0 }
        // newIntent delivers the push to the existing activity instead of building a new one.
        running.newIntent(push)
        waitFor("the order") { info.contains("1220") }
    }

    @Test
    fun theCourierMovesBetweenUpdates() {
        val time = TestScheduler()
        // Computation-scheduler timers now fire only when time is advanced by hand on this
        // TestScheduler.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        try {
            pushed("delivering")
            screen!!.click(R.id.courier)
            // Exactly one placemark is expected on the map; its geometry is the courier's
            // position.
            val courier = { (screen as CourierPositionFragment).mapView!!.map.mapObjects.placemarks.single().geometry }
            waitFor("the courier") { courier() != null }
            val first = courier()
            // The test expects the screen's update timer to fire within 10 seconds of virtual time
            // and bring a new position.
            time.advanceTimeBy(10, TimeUnit.SECONDS)
            waitFor("moved") { courier() != first }
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun aTipIsPaidThroughTheGatewayAndOpensItsReceipt() {
        pushed("delivered")
        screen!!.click(R.id.tips)
        // waitFor is used to wait for the input and fill it once: the block throws until the input
        // exists, then sets 200 and returns true.
        waitFor("tips") { screen!!.requireView().requireViewById<EditText>(R.id.tipsInput).run { setText("200"); true } }
        // With the server offline the pay request fails, and the generic error toast shows.
        server.offline = true
        screen!!.click(R.id.payButton)
        waitFor("the failure said") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_default) }
        server.offline = false
        screen!!.click(R.id.payButton)
        // The first visit to the gateway ends cancelled because the server has not marked the tip
        // paid yet.
        assertEquals(Activity.RESULT_CANCELED, paymentPage())
        waitFor("not paid") { ShadowToast.getTextOfLatestToast() == "Оплата не прошла" }
        // Marks tip 1 paid, so the next gateway visit returns RESULT_OK.
        server.payTip(1)
        screen!!.click(R.id.payButton)
        assertEquals(Activity.RESULT_OK, paymentPage())
        // The receipt page URL is built from the server's base url plus receipts/1.
        waitFor("the receipt") { shadowOf(screen!!.requireView().requireViewById<WebView>(R.id.webView)).lastLoadedUrl == "${server.url}receipts/1" }
    }

    @Test
    fun aRatingFromTheSheetIsStoredAndNoLongerOffered() {
        // A delivered order makes the main screen offer the rating sheet.
        start("delivered")
        waitFor("the sheet") { activity.requireViewById<View>(R.id.ratingContainer).isShown }
        activity.requireViewById<RatingBar>(R.id.ratingBar).rating = 4f
        // The rating dialog is a child, tagged RatingOrderRedesign, of the fragment inside
        // MainTabsFragment's main_container.
        val dialog = { (top as MainTabsFragment).childFragmentManager.findFragmentById(R.id.main_container)!!.childFragmentManager.findFragmentByTag("RatingOrderRedesign")!! }
        waitFor("the rating dialog") { dialog().view != null }
        dialog().click(R.id.send)
        waitFor("the rating") { order["rating"].asInt == 4 }
        // A second launch with the same token has to load the order again, now with its stored
        // rating.
        activity = startApp(token)
        waitFor("the catalog") { activity.requireViewById<RecyclerView>(R.id.rvCatalog).childCount > 0 }
        // Without this pause, waitFor could pass at once, before the sheet had any chance to
        // appear.
        Thread.sleep(300)
        waitFor("no sheet") { !activity.requireViewById<View>(R.id.ratingContainer).isShown }
    }
}
