/*
 * Walks through the login flow hosted by LoginFlowFragment, whose current step is the child
 * fragment in main_container, read through flowScreen. startLogin launches the app with no token,
 * runs a caller-supplied action that opens the flow, and waits for the three login types.
 * requestCode then types the phone, picks a type and submits, which moves the flow to SmsFragment,
 * and enterCode fills the four code boxes. The code to type is read back from ShopServer.codeFor.
 * Success is judged by the token CredentialStore holds and by the user record on the server.
 */
package ru.obterel.android.feature.login

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.login.LoginFlowFragment
import credentials.CredentialStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.AppRouter
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.R
import ru.obterel.android.feature.cart.delivery.CartDeliveryFragment
import ru.obterel.android.feature.login.sms.SmsFragment
import testing.AppTest
import testing.startApp
import testing.waitFor
import java.time.Duration

class LoginFlowTest : AppTest() {

    /**
     * This is null whenever top is not a LoginFlowFragment. view then throws, and waitFor retries.
     */
    private val flowScreen get() = (top as? LoginFlowFragment)?.childFragmentManager?.findFragmentById(R.id.main_container)
    /**
     * The cast to TextView also covers EditText inputs, since EditText extends TextView.
     */
    private fun view(id: Int) = flowScreen!!.requireView().requireViewById<TextView>(id)
    /**
     * A new CredentialStore is built on each read, so the getter always shows the currently stored
     * token.
     */
    private val token get() = CredentialStore(app).token

    private fun startLogin(open: () -> Unit) {
        activity = startApp(null)
        waitFor("main top") { top is MainTabsFragment }
        open()
        // Exactly three login types must be laid out before the flow counts as ready.
        waitFor("login types") { flowScreen!!.requireView().requireViewById<RecyclerView>(R.id.typesRecycler).childCount == 3 }
    }

    private fun requestCode(title: String = "По SMS") {
        view(R.id.phoneInput).text = "9991234567"
        // The input formats the ten typed digits as "+7 (999) 123-45-67".
        assertEquals("+7 (999) 123-45-67", view(R.id.phoneInput).text.toString())
        val types = flowScreen!!.requireView().requireViewById<RecyclerView>(R.id.typesRecycler)
        (0 until types.childCount).map { types.getChildAt(it) as TextView }.first { it.text == title }.performClick()
        // Idling the looper lets the type selection take effect before submit is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        view(R.id.submitButton).performClick()
        waitFor("code top") { flowScreen is SmsFragment }
    }

    private fun enterCode(code: String) {
        // The boxes are listed from 4 to 1 and cleared in that order. The reversed list runs 1 to
        // 4, so for "1234" editCode1 gets "1" and editCode4 gets "4".
        val boxes = listOf(R.id.editCode4, R.id.editCode3, R.id.editCode2, R.id.editCode1)
        boxes.forEach { view(it).text = "" }
        boxes.reversed().forEachIndexed { i, id -> view(id).text = code[i].toString() }
    }

    @Test
    fun theSideMenusUserLogsInWithTheCodeTheStandInSentAndAWrongCodeShowsTheError() {
        startLogin { activity.requireViewById<View>(R.id.btnLogin).performClick() }
        requestCode("Звонком")
        assertEquals("Вам позвонят на номер +7 (999) 123-45-67. Введите 4 последние цифры номера", view(R.id.smsCodeLabel).text.toString())
        val code = server.codeFor("9991234567")!!
        // Picks a wrong code that surely differs from the real one: "2222" when the real code is
        // "1111", otherwise "1111".
        enterCode(if (code == "1111") "2222" else "1111")
        waitFor("error state") { view(R.id.smsCodeErrorLabel).visibility == View.VISIBLE }
        // A wrong code must leave no token stored.
        assertNull(token)
        enterCode(code)
        waitFor("main top's side menu with the user") { activity.findViewById<TextView>(R.id.profileName)?.text == "+7 (999) 123-45-67" }
        // The server keeps the phone as bare digits with the leading 7, without the mask.
        assertEquals("79991234567", server.user(token!!)["phone"].asString)
    }

    @Test
    fun loginStartedFromTheCartReturnsToTheCart() {
        // Seeds a user for this phone with cart item 101 before the login starts from the cart.
        server.user(server.addUser("79991234567")).add("cart", com.google.gson.JsonArray().apply { add(101) })
        startLogin { (top as MainTabsFragment).openCart() }
        requestCode()
        enterCode(server.codeFor("9991234567")!!)
        // The cart step is found among the top fragment's child fragments once login returns.
        waitFor("cart") { top!!.childFragmentManager.fragments.any { it is CartDeliveryFragment } }
    }

    @Test
    fun skipReturnsWithoutAToken() {
        // The flow is opened through the router directly rather than from a menu button.
        startLogin { activity.router.navigateTo(AppRouter.loginFlow("login", true, true, "")) }
        view(R.id.skipButton).performClick()
        waitFor("main top") { top is MainTabsFragment }
        assertNull(token)
    }

    @Test
    fun resendAfterTheCountdownSendsANewCode() {
        startLogin { activity.requireViewById<View>(R.id.btnLogin).performClick() }
        requestCode()
        val first = server.codeFor("9991234567")
        assertEquals("Отправить код повторно через 60 с", view(R.id.repeatTimer).text.toString())
        // Advances the main looper clock past the 60-second countdown, so the repeat control can
        // show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        view(R.id.repeat).performClick()
        // After a resend, the server holds a different code and the countdown hides the repeat
        // control again.
        waitFor("a new code and the countdown again") { server.codeFor("9991234567") != first && view(R.id.repeat).visibility != View.VISIBLE }
    }

    @Test
    fun theTermsLinkShowsTheShopsTerms() {
        startLogin { activity.requireViewById<View>(R.id.btnLogin).performClick() }
        view(R.id.agreementTextView).performClick()
        // The terms screen's first child is a TextView; waitFor keeps polling until its text
        // begins with the terms heading.
        waitFor("terms") { (flowScreen as? TermsFragment)?.view?.let { ((it as android.view.ViewGroup).getChildAt(0) as TextView).text.startsWith("Условия использования") } == true }
        assertTrue(flowScreen is TermsFragment)
    }
}
