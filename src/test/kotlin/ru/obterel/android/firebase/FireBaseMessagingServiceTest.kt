/*
 * Tests FireBaseMessagingService directly. A service built by Robolectric receives hand-built
 * RemoteMessage bundles through push, and the posted notifications are read from the shadow
 * NotificationManager. Unlike AppTest subclasses, this class starts its own ShopServer and, in
 * tearDown, destroys the service as well as stopping the server. Token uploads and delivery
 * receipts are checked against what the server records.
 */
package ru.obterel.android.firebase

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import app.order.OrderFragment
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.obterel.android.data.cache.AppCache
import server.ShopServer
import testing.startApp
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
class FireBaseMessagingServiceTest {

    private val server = ShopServer().start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * create() runs the service's onCreate before any test touches it.
     */
    private val controller = Robolectric.buildService(FireBaseMessagingService::class.java).create()
    private val service = controller.get()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @After
    fun tearDown() {
        controller.destroy()
        server.stop()
    }

    /**
     * The gcm.n.* keys make the bundle a notification message with a title and body. The test's
     * data pairs are spread in after them into the same bundle.
     */
    private fun push(vararg data: Pair<String, String>) = service.onMessageReceived(RemoteMessage(bundleOf("from" to "shop",
        "gcm.n.e" to "1", "gcm.n.title" to "Гуляш", "gcm.n.body" to "Ваш заказ уже едет к вам, курьер будет через 15 минут", *data)))

    @Test
    fun anOrderPushOpensTheOrderWhenTapped() {
        push("action" to "show_order", "order_id" to "7", "message_id" to "m1")
        // single() fails unless exactly one notification was posted.
        val notification = notifications.single()
        assertEquals("Гуляш", notification.extras.getString("android.title"))
        val intent = shadowOf(notification.contentIntent).savedIntent
        // The push's order_id arrives as the String "7" but is read back as an Int extra.
        assertEquals(7, intent.getIntExtra("ru.goulash.losossir.extra.NAVIGATION.ORDER_ID", 0))
        val activity = startApp(server.addUser("79991234567"), intent)
        // Tapping the notification, simulated by launching with its saved intent, has to open
        // OrderFragment.
        waitFor("the order") { activity.supportFragmentManager.findFragmentById(android.R.id.content) is OrderFragment }
        push("action" to "show_order", "order_id" to "8", "message_id" to "m2")
        // A second push for another order is posted alongside the first rather than replacing it,
        // so both ids 7 and 8 remain.
        assertEquals(setOf(7, 8), notifications.map { shadowOf(it.contentIntent).savedIntent.getIntExtra("ru.goulash.losossir.extra.NAVIGATION.ORDER_ID", 0) }.toSet())
    }

    @Test
    fun aPushWithoutTheIdsItNeedsShowsNothing() {
        // A show_product push with only a category id posts no notification.
        push("action" to "show_product", "category_id" to "1")
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun theDeliveryOfAPushIsReported() {
        // handleIntent with message_id and user_id has to send a delivery receipt carrying that
        // message id.
        service.handleIntent(Intent().putExtra("message_id", "m1").putExtra("user_id", "u1"))
        waitFor("the receipt") { server.pushReceipts.singleOrNull()?.get("messageId")?.asString == "m1" }
    }

    @Test
    fun aRefusedTokenIsSentAgain() {
        // The server refuses the next token upload; the counter falls to 0 once it has refused
        // one.
        server.refusePushTokens = 1
        service.onNewToken("token-1")
        waitFor("refused") { server.refusePushTokens == 0 }
        service.onNewToken("token-1")
        // The second attempt is stored by the server under this device's id from AppCache.
        waitFor("the token taken") { server.pushTokens[AppCache(app).getDeviceId()] == "token-1" }
    }
}
