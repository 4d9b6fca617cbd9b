/*
 * Covers profile editing reached from the side menu. openProfile registers a user with a phone and
 * name, lets a test change that server-side JSON record before launch, starts the app and
 * optionally opens the profile, waiting until the stored name is loaded into its field. Tests then
 * change fields or press buttons on the top fragment. They check the outcome in the side menu, in
 * toasts, on the server record and in CredentialStore.
 */
package ru.obterel.android.feature.profile

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import credentials.CredentialStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import profile.dialog.ConfirmationRemoveProfileDialog
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.R
import ru.obterel.android.feature.referral.ReferralFragment
import testing.AppTest
import testing.startApp
import testing.waitFor

class EditProfileFlowFragmentTest : AppTest() {

    /**
     * Set by openProfile, so every test has to call it first.
     */
    private lateinit var token: String

    private fun field(id: Int) = top!!.requireView().requireViewById<EditText>(id)

    /**
     * setup runs on the user's server record before the app starts, so seeded fields such as sex
     * or referral are what the app loads. When open is false, the test stops at the main screen
     * with the menu loaded.
     */
    private fun openProfile(open: Boolean = true, setup: com.google.gson.JsonObject.() -> Unit = {}) {
        token = server.addUser("79991234567", "Иван")
        server.user(token).setup()
        activity = startApp(token)
        waitFor("the menu") { activity.findViewById<View>(R.id.profileHeader)?.visibility == View.VISIBLE }
        if (!open) return
        activity.requireViewById<View>(R.id.profileName).performClick()
        // The profile counts as loaded only when the name field holds the seeded name; the ids
        // named InputLayout resolve to EditText views here.
        waitFor("the profile") { (top as? EditProfileFlowFragment)?.view?.findViewById<EditText>(R.id.nameInputLayout)?.text?.toString() == "Иван" }
    }

    @Test
    fun aSavedNameShowsInTheSideMenu() {
        openProfile()
        field(R.id.nameInputLayout).setText("Пётр")
        top!!.requireView().requireViewById<View>(R.id.saveButton).performClick()
        waitFor("back with the new name") { top is MainTabsFragment && activity.findViewById<TextView>(R.id.profileName)?.text == "Пётр" }
    }

    @Test
    fun aBadEmailShowsItsErrorAndSavesNothing() {
        openProfile()
        field(R.id.nameInputLayout).setText("Пётр")
        field(R.id.emailInputLayout).setText("ivan@")
        top!!.requireView().requireViewById<View>(R.id.saveButton).performClick()
        // The email field carries an error, a toast names the problem, and the server still has
        // the old name although the name field was changed.
        assertNotNull(field(R.id.emailInputLayout).error)
        assertEquals("Неверный e-mail", ShadowToast.getTextOfLatestToast())
        assertEquals("Иван", server.user(token)["name"].asString)
    }

    @Test
    fun aGenderOnceSetIsLocked() {
        openProfile { addProperty("sex", 2) }
        // The stored sex value 2 is shown as the female label.
        assertEquals("Женский", field(R.id.genderInputLayout).text.toString())
        assertFalse(field(R.id.genderInputLayout).isEnabled)
    }

    @Test
    fun removingTheProfileLogsOut() {
        openProfile()
        top!!.requireView().requireViewById<View>(R.id.removeProfile).performClick()
        // The confirmation dialog is looked up among the profile fragment's child fragments; its
        // view is null until it is created.
        val confirm = { (top as EditProfileFlowFragment).childFragmentManager.fragments.filterIsInstance<ConfirmationRemoveProfileDialog>().firstOrNull()?.view }
        waitFor("the question") { confirm() != null }
        confirm()!!.requireViewById<View>(R.id.confirm).performClick()
        waitFor("a guest on the main screen") { top is MainTabsFragment && activity.findViewById<View>(R.id.guestAuth)?.visibility == View.VISIBLE }
        // Removing the profile leaves no token in the credential store.
        assertNull(CredentialStore(RuntimeEnvironment.getApplication()).token)
    }

    @Test
    fun theReferralScreenSharesTheCode() {
        openProfile(open = false) { addProperty("referral", "IVAN2026") }
        activity.requireViewById<View>(R.id.rowReferral).performClick()
        waitFor("the code") { (top as? ReferralFragment)?.view?.findViewById<TextView>(R.id.code)?.text?.toString() == "IVAN2026" }
        top!!.requireView().requireViewById<View>(R.id.share).performClick()
        // The started activity is a chooser whose EXTRA_INTENT holds the actual share intent with
        // the text.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Мой код на скидку в «Гуляше»: IVAN2026", shared.getStringExtra(Intent.EXTRA_TEXT))
    }
}
