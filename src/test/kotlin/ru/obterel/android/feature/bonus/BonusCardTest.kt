/*
 * Covers the bonus card screens. open creates the user, applies the given setup to that user's
 * server JSON before the app starts, then waits for the menu and taps a row. For the card row it
 * stops there. For the registration row it waits for the form prefilled with the user's name, adds
 * a surname and submits it.
 */
package ru.obterel.android.feature.bonus

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.R
import testing.AppTest
import testing.startApp
import testing.waitFor

class BonusCardTest : AppTest() {

    private fun <T : View> view(id: Int) = top!!.requireView().requireViewById<T>(id)
    private fun json(text: String) = JsonParser().parse(text)
    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun open(row: Int, setup: JsonObject.() -> Unit) {
        val token = server.addUser("79991234567", "Иван")
        server.user(token).setup()
        activity = startApp(token)
        // visibility 0 is View.VISIBLE, so this waits for the profile header to appear.
        waitFor("the menu") { activity.findViewById<View>(R.id.profileHeader)?.visibility == 0 }
        activity.requireViewById<View>(row).performClick()
        if (row == R.id.bonusCard) return
        waitFor("the form") { text(R.id.inputName) == "Иван" }
        view<EditText>(R.id.inputSurname).setText("Петров")
        view<View>(R.id.bShop).performClick()
    }

    @Test
    fun registrationOpensTheCardAndTheMenuShowsItsBalance() {
        // Sex and birthday are put in the user's data beforehand, so submitting is enough to
        // register.
        open(R.id.bonusRegisterBanner) { addProperty("sex", 1); add("birthday", json("""{"date":0}""")) }
        waitFor("the card") { text(R.id.cardHolder) == "Иван Петров" }
        assertEquals("2000 0000 0000 0", text(R.id.cardNumber))
        // Going back to the main tabs must show the new card's balance in the menu.
        activity.onBackPressed()
        waitFor("the balance") { top is MainTabsFragment && activity.findViewById<TextView>(R.id.bonusAmount)?.text == "0 рублей" }
    }

    @Test
    fun aMissingFieldShowsItsError() {
        // With no sex or birthday on the server, the toast names both fields and the gender input
        // carries an empty-string error.
        open(R.id.bonusRegisterBanner) {}
        assertEquals("Проверьте поля: Пол, Дата рождения", ShadowToast.getTextOfLatestToast())
        assertEquals("", view<EditText>(R.id.inputGender).error)
    }

    @Test
    fun theCardShowsTheHistory() {
        // The expected 70 bonuses match a balance of 10 plus 3% of the one order's total of 2000.
        open(R.id.bonusCard) {
            add("bonusCard", json("""{"balance":10,"cashbackPercentage":3}"""))
            getAsJsonArray("orders").add(json("""{"orderId":1,"number":"1001","total":2000,"status":"delivered"}"""))
        }
        waitFor("the card") { text(R.id.bonusPoints) == "70 бонусов" }
        assertEquals(1, view<RecyclerView>(R.id.recycler).adapter!!.itemCount)
    }
}
