package ru.obterel.android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.login.LoginFlowFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import ru.obterel.android.feature.chat.MessagesFragment
import testing.AppTest
import testing.startApp

class MainTabsFragmentTest : AppTest() {

    private fun start(token: String? = null, intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        activity = startApp(token, intent)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (token == null || activity.findViewById<View>(R.id.profileHeader)?.isShown == true) return activity
            Thread.sleep(20)
        }
        return activity
    }

    private fun MainActivity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun guestSeesLoginAndNoProfileActions() {
        val activity = start()
        assertTrue(activity.shown(R.id.guestAuth))
        assertFalse(activity.shown(R.id.profileActions))
        assertFalse(activity.shown(R.id.profileHeader))
    }

    @Test
    fun userSeesProfileActionsAndBonusCard() {
        val token = server.addUser("79991234567", "Иван")
        server.user(token).apply {
            addProperty("referral", "IVAN7")
            addProperty("unread", 2)
            getAsJsonArray("addresses").add(com.google.gson.JsonObject())
            add("bonusCard", com.google.gson.JsonObject().apply { addProperty("balance", "1500"); addProperty("cashbackPercentage", 5) })
        }
        val activity = start(token)
        assertEquals("Иван", activity.text(R.id.profileName))
        assertEquals("+7 (999) 123-45-67", activity.text(R.id.profilePhone))
        assertFalse(activity.shown(R.id.guestAuth))
        assertTrue(activity.shown(R.id.rowAddresses))
        assertTrue(activity.shown(R.id.rowReferral))
        assertFalse(activity.shown(R.id.rowPayCards))
        assertEquals("Кешбэк 5%", activity.text(R.id.bonusCashback))
        assertEquals("1 500 рублей", activity.text(R.id.bonusAmount))
        assertTrue(activity.shown(R.id.bonusCard))
    }

    @Test
    fun userWithoutNameSeesMaskedPhoneAndRegistrationWhenNoBonusCard() {
        val token = server.addUser("79991234567")
        server.user(token).getAsJsonArray("payCards").add(com.google.gson.JsonObject().apply { addProperty("id", "1"); addProperty("number", "*1234") })
        val activity = start(token)
        assertEquals("+7 (999) 123-45-67", activity.text(R.id.profileName))
        assertTrue(activity.shown(R.id.rowPayCards))
        assertFalse(activity.shown(R.id.rowReferral))
        assertTrue(activity.shown(R.id.bonusRegisterBanner))

        activity.requireViewById<android.view.View>(R.id.rowPayCards).performClick()
        val cards = { activity.findViewById<android.view.ViewGroup>(R.id.cards) }
        testing.waitFor("the card") { cards()?.childCount == 1 }
        cards()!!.getChildAt(0).requireViewById<android.view.View>(R.id.remove).performClick()
        testing.waitFor("no cards") { cards()!!.childCount == 0 }
        assertEquals(0, server.user(token).getAsJsonArray("payCards").size())
    }

    @Test
    fun backClosesAnOpenDrawerFirst() {
        val activity = start()
        val drawer = activity.requireViewById<DrawerLayout>(R.id.drawer)
        drawer.openDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(activity.isFinishing)
        assertTrue(top is MainTabsFragment)
    }

    @Test
    fun deepLinkOpensItsScreen() {
        fun deepLink(action: String) = Intent(app, MainActivity::class.java).putExtra("ru.goulash.losossir.extra.NAVIGATION.ACTION", action)
        val chat = start(server.addUser("79990000000"), deepLink("show_chat"))
        assertTrue(chat.supportFragmentManager.findFragmentById(android.R.id.content) is MessagesFragment)
        val cart = start(null, deepLink("show_cart"))
        assertTrue(cart.supportFragmentManager.findFragmentById(android.R.id.content) is LoginFlowFragment)
    }
}
