/*
 * Exercises the product card opened from the home catalog: adding, quantity changes, modifier
 * prices, a guest's add and a deep link that opens a card. Each test starts the app with an
 * optional token for a user seeded on the fake server. It then finds the product row by name,
 * clicks it and drives the CartItemDialog in the home fragment's child manager. Results are read
 * from the card, from the cart button on the home screen and, for quantity changes, from the cart
 * stored on the server.
 */
package ru.obterel.android.feature.catalog

import testing.AppTest
import testing.startApp
import testing.waitFor
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.login.LoginFlowFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.MainActivity
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.R
import ru.obterel.android.feature.catalog.screens.home.HomeFragment
import ru.obterel.android.feature.catalog.screens.item.CartItemDialog

class CartItemDialogTest : AppTest() {

    /**
     * A null token starts the app with no user; the default intent launches MainActivity without
     * extras, while the deep-link test passes its own.
     */
    private fun start(token: String?, intent: Intent = Intent(app, MainActivity::class.java)) {
        activity = startApp(token, intent)
    }

    private val home get() = (top as MainTabsFragment)
        .childFragmentManager.findFragmentById(R.id.main_container) as HomeFragment
    /**
     * Throws while no fragment carries the "CartItemDialog" tag, so callers only reach it after
     * waiting.
     */
    private val card get() = home.childFragmentManager.findFragmentByTag("CartItemDialog") as CartItemDialog
    private fun cardView(id: Int): View = card.requireView().requireViewById(id)
    private fun cardText(id: Int) = (cardView(id) as TextView).text.toString()
    private fun homeText(id: Int) = home.requireView().requireViewById<TextView>(id).text.toString()

    private fun openCard(name: String) {
        val catalog = home.requireView().requireViewById<RecyclerView>(R.id.rvCatalog)
        // Checks only bound rows, so a product below the visible area is not found until the list
        // scrolls.
        val row = { (0 until catalog.childCount).map(catalog::getChildAt).firstOrNull { it.findViewById<TextView>(R.id.productName)?.text == name } }
        waitFor("$name in the catalog") {
            // Each failed poll scrolls the catalog 300 px down and reports false, so the wait
            // keeps scrolling until a row with the name is bound.
            row() != null || false.also { catalog.scrollBy(0, 300) }
        }
        row()!!.performClick()
        // The card counts as loaded once its title shows the product name.
        waitFor("card of $name") { cardText(R.id.catalogTitle) == name }
    }

    @Test
    fun plusAndMinusChangeTheCartAndTheCartButtons() {
        val token = server.addUser("79990003344")
        start(token)
        openCard("Гуляш по-венгерски")
        cardView(R.id.cartAdd).performClick()
        // One goulash at 560: the home cart button shows 1 piece and 560 ₽.
        waitFor("one in the cart") { homeText(R.id.cartCount) == "1 шт." && homeText(R.id.cartTotal) == "560 ₽" }
        assertEquals("В корзине: 1", cardText(R.id.toCartCount))
        cardView(R.id.cartPlus).performClick()
        // Two goulash: 2 × 560 = 1120.
        waitFor("two") { homeText(R.id.cartTotal) == "1120 ₽" && cardText(R.id.cartCount) == "2" }
        cardView(R.id.cartMinus).performClick()
        waitFor("one again") { homeText(R.id.cartTotal) == "560 ₽" }
        // After plus then minus, the server cart holds goulash (101) once.
        assertEquals(listOf(101), server.user(token).getAsJsonArray("cart").map { it.asInt })
    }

    @Test
    fun modifiersChangeThePriceAndTheCartCountsThem() {
        val token = server.addUser("79990003355")
        start(token)
        openCard("Гуляш по-венгерски")
        val cells = card.requireView().requireViewById<RecyclerView>(R.id.complimentModifiersRecycler)
        waitFor("modifiers") { cells.childCount > 0 }
        // Finds the sour cream label by its text in the first modifier cell; the click goes to the
        // label's parent.
        val sourCream = ArrayList<View>().also { cells.getChildAt(0).findViewsWithText(it, "Сметана", View.FIND_VIEWS_WITH_TEXT) }.first()
        (sourCream.parent as View).performClick()
        // Sour cream adds 50 to the 560 base.
        waitFor("price with sour cream") { cardText(R.id.cartPrice) == "610 ₽" }
        cardView(R.id.cartAdd).performClick()
        // The cart total keeps the modifier's price.
        waitFor("cart with the modifier") { homeText(R.id.cartTotal) == "610 ₽" }

        // Closes this card before the next product's card is opened.
        card.dismiss()
        openCard("Бефстроганов с пюре")
        val variants = card.requireView().requireViewById<android.view.ViewGroup>(R.id.replacementModifier)
        // The product has two replacement variants, shown as radio buttons.
        waitFor("variants") { variants.childCount == 2 }
        (0 until variants.childCount).map(variants::getChildAt).filterIsInstance<RadioButton>().first { it.text.startsWith("С рисом") }.performClick()
        // Choosing the rice variant sets the card's price to 540.
        waitFor("rice price") { cardText(R.id.cartPrice) == "540 ₽" }
    }

    @Test
    fun aGuestAddingGoesToLogin() {
        start(null)
        openCard("Гуляш по-венгерски")
        // Without a user, adding opens the login flow on top instead of changing a cart.
        cardView(R.id.cartAdd).performClick()
        waitFor("login") { top is LoginFlowFragment }
    }

    @Test
    fun deepLinkToAProductOpensItsCard() {
        // The extras ask for product 3 in category 2, so the card opens at launch without any
        // catalog clicks.
        start(null, Intent(app, MainActivity::class.java)
            .putExtra("ru.goulash.losossir.extra.NAVIGATION.ACTION", "show_product")
            .putExtra("ru.goulash.losossir.extra.NAVIGATION.CATEGORY_ID", 2)
            .putExtra("ru.goulash.losossir.extra.NAVIGATION.PRODUCT_ID", 3))
        waitFor("card") { cardText(R.id.catalogTitle) == "Бефстроганов с пюре" }
        // This product's card keeps the nutrients block hidden.
        assertEquals(View.GONE, cardView(R.id.nutrientsConsistLayout).visibility)
    }
}
