/*
 * Drives the cart screen under Robolectric against the fake server that AppTest holds. Each test
 * seeds a user and a cart on the server, starts the app with that user's token and opens the cart
 * from the main tabs. It then clicks views the way a user would. Checks read the payment total
 * from the cart view and, where a change must reach the backend, the cart or reward stored on the
 * server. Loading and recalculation finish asynchronously, so every step waits with waitFor before
 * the next click. openCart must run first in each test because it sets the token and starts the
 * activity.
 */
package ru.obterel.android.feature.cart

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import clearcart.ClearCartDialog
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import deliveryterms.DeliveryTermsDialog
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.R
import ru.obterel.android.feature.cart.confirmation.CartConfirmationFragment
import ru.obterel.android.feature.cart.delivery.CartDeliveryFragment
import ru.obterel.android.feature.cart.confirmation.dialog.partial.PartialPaymentDialog
import ru.obterel.android.feature.cart.delivery.dialog.PromoConfirmationDialog
import ru.obterel.android.feature.cart.delivery.dialog.additional.CartAdditionalDialog
import ru.obterel.android.feature.cart.delivery.dialog.promoevent.BonusesAndPromocodesFragment
import ru.obterel.android.feature.cart.delivery.dialog.promoevent.PromoEventDialog
import ru.obterel.android.feature.catalog.screens.home.HomeFragment
import ru.obterel.android.feature.catalog.screens.item.CartItemDialog
import testing.AppTest
import testing.startApp
import testing.waitFor

class CartDeliveryFragmentTest : AppTest() {

    /**
     * Set by openCart; serverCart and the reward checks read the server record under it, so
     * reading them earlier throws for an uninitialised lateinit.
     */
    private lateinit var token: String

    private val main get() = top as MainTabsFragment
    /**
     * Looked up anew on each access, so after navigation it gives whatever fragment now fills the
     * main container; cart casts it and fails if that is not the cart screen.
     */
    private val screen get() = main.childFragmentManager.findFragmentById(R.id.main_container)
    private val cart get() = screen as CartDeliveryFragment
    /**
     * Returns the text as a String, so totals are compared as plain strings such as "1080".
     */
    private fun text(id: Int) = cart.requireView().requireViewById<TextView>(id).text.toString()
    private fun lines() = cart.requireView().requireViewById<RecyclerView>(R.id.cartRecycler)
    /**
     * The cart as the server stores it, as product ids, so a test can check that a UI change
     * reached the backend, e.g. listOf(3) once goulash (101) is swiped away.
     */
    private val serverCart get() = server.user(token).getAsJsonArray("cart").map { it.asInt }

    /**
     * Seeds a new user whose server cart holds the given ids, optionally with a bonus card of the
     * given balance. A repeated id counts as quantity: openCart(101, 101) gives a 1120 total.
     */
    private fun openCart(vararg products: Int, bonuses: Int? = null) {
        token = server.addUser("79990001122")
        server.user(token).add("cart", JsonArray().apply { products.forEach(::add) })
        bonuses?.let { server.user(token).add("bonusCard", JsonObject().apply { addProperty("balance", it) }) }
        activity = startApp(token)
        // With bonuses, it also waits for loyalty info in the app cache, so the cart opens only
        // after the bonus card has loaded.
        waitFor("main screen") { screen is HomeFragment && (bonuses == null || main.appCache.loyaltyInfo != null) }
        main.openCart()
        // Ready once the cart view exists and at least one line is bound.
        waitFor("cart") { (screen as? CartDeliveryFragment)?.view != null && lines().childCount > 0 }
    }

    /**
     * Searches only rows attached to the RecyclerView, so a line scrolled off screen is not found
     * and first throws NoSuchElementException.
     */
    private fun line(name: String) =
        (0 until lines().childCount).map(lines()::getChildAt).first { it.findViewById<TextView>(R.id.name)?.text == name }

    @Test
    fun thePlusInALinesCardAndASwipeChangeTheTotal() {
        // Goulash (101) at 560 plus product 3 at 520 gives 1080.
        openCart(101, 3)
        assertEquals("1080", text(R.id.paymentAmount))
        line("Гуляш по-венгерски").performClick()
        // The line click opens CartItemDialog in the cart's child fragment manager; waiting until
        // its plus is shown avoids clicking before the sheet is laid out.
        waitFor("card") { cart.childFragmentManager.fragments.filterIsInstance<CartItemDialog>().firstOrNull()?.view?.findViewById<View>(R.id.cartPlus)?.isShown == true }
        val card = cart.childFragmentManager.fragments.filterIsInstance<CartItemDialog>().first()
        card.requireView().requireViewById<View>(R.id.cartPlus).performClick()
        // One more goulash: 1080 + 560 = 1640.
        waitFor("two goulash") { text(R.id.paymentAmount) == "1640" }
        card.dismiss()

        // The swipe-to-delete helper is registered as an item decoration, so it is fetched from
        // there.
        val swipe = (0 until lines().itemDecorationCount).map(lines()::getItemDecorationAt).filterIsInstance<ItemTouchHelper>().first()
        // ItemTouchHelper keeps its callback in a private field, read by reflection so onSwiped
        // can be called directly instead of simulating a drag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(swipe) as ItemTouchHelper.Callback
        callback.onSwiped(lines().getChildViewHolder(line("Гуляш по-венгерски")), ItemTouchHelper.LEFT)
        // The swipe removes the whole goulash line, both portions: 1640 − 1120 = 520.
        waitFor("goulash removed") { text(R.id.paymentAmount) == "520" }
        assertEquals(listOf(3), serverCart)
    }

    @Test
    fun aRecommendedDrinksPlusAddsItAndItsMinusTakesItOut() {
        openCart(101)
        val drinks = cart.requireView().requireViewById<RecyclerView>(R.id.recommendedRecycler)
        // Finds the kvass row's add button anew on each call, since the row can be rebound after a
        // click.
        val add = { (0 until drinks.childCount).map(drinks::getChildAt).first { it.findViewById<TextView>(R.id.name)?.text == "Квас домашний" }.requireViewById<View>(R.id.add) }
        waitFor("drinks") { drinks.childCount == 3 }
        add().performClick()
        // Kvass adds 180: 560 + 180 = 740.
        waitFor("kvass added") { text(R.id.paymentAmount) == "740" }
        // The same button clicked again takes the kvass out, back to 560.
        add().performClick()
        waitFor("kvass taken out") { text(R.id.paymentAmount) == "560" }
        assertEquals(listOf(101), serverCart)
    }

    @Test
    fun clearingEmptiesTheCartAndLeavesIt() {
        openCart(101, 3)
        // The action button opens the clearing confirmation, tagged "ClearCartDialog".
        cart.requireView().requireViewById<View>(R.id.action).performClick()
        waitFor("confirmation") { (cart.childFragmentManager.findFragmentByTag("ClearCartDialog") as? ClearCartDialog)?.view != null }
        (cart.childFragmentManager.findFragmentByTag("ClearCartDialog") as ClearCartDialog).requireView().requireViewById<View>(R.id.btnYes).performClick()
        // After the yes button, the app leaves the cart for the catalog.
        waitFor("back at the catalog") { screen is HomeFragment }
        assertEquals(emptyList<Int>(), serverCart)
    }

    @Test
    fun checkoutOpensOnlyAboveTheMinimumOrder() {
        openCart(101)
        val terms = cart.requireView().requireViewById<RecyclerView>(R.id.deliveryTermsRecycler)
        // One goulash is 560, under the 700 minimum, so the first delivery term shows the 140
        // still missing.
        waitFor("minimum term") { (terms.getChildAt(0) as? TextView)?.text == "Минимальный заказ — 700 ₽: ещё 140 ₽" }
        // Below the minimum, payment shows the delivery terms dialog and the screen stays on the
        // cart.
        cart.requireView().requireViewById<View>(R.id.paymentLayout).performClick()
        waitFor("the rules instead") { cart.childFragmentManager.findFragmentByTag("ru.goulash.losossir.DeliveryTermsDialog") is DeliveryTermsDialog }
        assertTrue(screen is CartDeliveryFragment)

        // A second openCart seeds another user and starts the app again, now with two goulash for
        // 1120, above the minimum.
        openCart(101, 101)
        cart.requireView().requireViewById<View>(R.id.paymentLayout).performClick()
        // Looked up by tag on each call because the dialog is added after the click.
        val additional = { cart.childFragmentManager.findFragmentByTag("dialogAdditionalCart") as? CartAdditionalDialog }
        val rows = { additional()?.view?.findViewById<android.view.ViewGroup>(R.id.items) }
        // Above the minimum, payment first offers three additional products.
        waitFor("additional products") { (rows()?.childCount ?: 0) == 3 }
        // Row 1 adds a 40 sauce: 1120 + 40 = 1160, and the price line counts it.
        rows()!!.getChildAt(1).requireViewById<View>(R.id.plus).performClick()
        waitFor("a sauce") { text(R.id.paymentAmount) == "1160" && text(R.id.additionalPrice) == "Товары на 40 ₽" }
        // Done moves on to the confirmation screen.
        additional()!!.requireView().requireViewById<View>(R.id.done).performClick()
        waitFor("checkout") { screen is CartConfirmationFragment }
    }

    /**
     * The bonuses and promo codes block inside the cart; its own child fragment manager hosts the
     * event and bonus dialogs used below.
     */
    private val block get() = cart.childFragmentManager.fragments.filterIsInstance<BonusesAndPromocodesFragment>().first()

    /**
     * Returns the tagged child of the block only once it is resumed, else null, so waitFor keeps
     * polling past a dialog that is still being added; the cast is unchecked.
     */
    private fun <T : Fragment> dialog(tag: String): T? = block.childFragmentManager.findFragmentByTag(tag)?.takeIf { it.isResumed } as T?

    private fun AlertDialog.answer(button: Int, input: String? = null) {
        // Only dialogs with an input need text, found by the platform id android.R.id.edit.
        input?.let { requireViewById<EditText>(android.R.id.edit).setText(it) }
        getButton(button).performClick()
    }

    @Test
    fun aValidPromoCodeLowersTheTotalAnUnknownOneShowsTheServersMessageAndAnEventTakesItsPlaceOnceAgreed() {
        openCart(101, 3)
        val input = { block.requireView().requireViewById<EditText>(R.id.promoInput) }
        val apply = { block.requireView().requireViewById<View>(R.id.applyPromo) }
        // Before any code is applied, the list holds the shop's single event.
        waitFor("the shop's event") { block.requireView().requireViewById<RecyclerView>(R.id.promoList).childCount == 1 }
        input().setText("NOPE")
        apply().performClick()
        // An unknown code shows the server's message as a toast and leaves the total at 1080.
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "Промокод не найден" }
        assertEquals("1080", text(R.id.paymentAmount))
        input().setText("gulash10")
        apply().performClick()
        // 10% of 1080 is 108, so the total becomes 972.
        waitFor("10% off") { text(R.id.paymentAmount) == "972" }

        val promos = block.requireView().requireViewById<RecyclerView>(R.id.promoList)
        // The applied code now sits in the list beside the event.
        waitFor("the code and the event") { promos.childCount == 2 }
        (0 until promos.childCount).map(promos::getChildAt).first { it.requireViewById<TextView>(R.id.promoTitle).text.startsWith("Десерт") }.performClick()
        waitFor("the event's sheet") { dialog<PromoEventDialog>("PromoEventDialog")?.view != null }
        val rewards = dialog<PromoEventDialog>("PromoEventDialog")!!.requireView().requireViewById<RecyclerView>(R.id.recyclerView)
        waitFor("rewards") { rewards.childCount == 2 }
        rewards.getChildAt(0).performClick()
        dialog<PromoEventDialog>("PromoEventDialog")!!.requireView().requireViewById<View>(R.id.btnSecondary).performClick()
        // With a code already applied, taking the event's reward asks whether to replace it.
        waitFor("asks to replace the code") { dialog<PromoConfirmationDialog>("promo_confirmation_dialog") != null }
        (dialog<PromoConfirmationDialog>("promo_confirmation_dialog")!!.dialog as AlertDialog).answer(AlertDialog.BUTTON_POSITIVE)
        // The gift replaces the discount, so the total goes back to 1080.
        waitFor("the gift instead of the discount") { text(R.id.paymentAmount) == "1080" }
        // The first reward row is recorded on the server as 311.
        assertEquals(311, server.user(token)["reward"].asInt)

        // The code is gone from the list, leaving the event alone.
        waitFor("the event alone") { promos.childCount == 1 }
        promos.getChildAt(0).performClick()
        // The click happens inside the predicate; performClick returns true only when a click
        // listener ran, so polling repeats until the second reward row exists and handles the tap.
        waitFor("the other gift") { dialog<PromoEventDialog>("PromoEventDialog")?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.getChildAt(1)?.performClick() == true }
        dialog<PromoEventDialog>("PromoEventDialog")!!.requireView().requireViewById<View>(R.id.btnSecondary).performClick()
        // With no code applied, no replacement question appears and the server's reward becomes
        // 312.
        waitFor("the other gift taken") { server.user(token)["reward"].asInt == 312 }
    }

    @Test
    fun bonusesSpendNoMoreThanTheShopAllows() {
        // A 500 balance, more than the shop lets spend on a 1080 order.
        openCart(101, 3, bonuses = 500)
        val bonuses = { block.requireView().requireViewById<View>(R.id.bonusesView) }
        // The offer is capped at 30% of 1080, which is 324, not the full 500.
        waitFor("bonuses") { bonuses().requireViewById<TextView>(R.id.bonusesAmount).text == "Списать 324" }
        bonuses().requireViewById<View>(R.id.bonusesSwitch).performClick()
        // 1080 − 324 = 756.
        waitFor("30% of the order paid by bonuses") { text(R.id.paymentAmount) == "756" }
        bonuses().requireViewById<View>(R.id.bonusesChange).performClick()
        waitFor("the part to spend") { dialog<PartialPaymentDialog>("PartialPaymentDialog") != null }
        (dialog<PartialPaymentDialog>("PartialPaymentDialog")!!.dialog as AlertDialog).answer(AlertDialog.BUTTON_POSITIVE, "400")
        // 400 exceeds the 324 cap, so it is refused and the total stays at 756.
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "Можно списать не больше 324 бонусов" }
        assertEquals("756", text(R.id.paymentAmount))
        bonuses().requireViewById<View>(R.id.bonusesChange).performClick()
        waitFor("the part to spend") { dialog<PartialPaymentDialog>("PartialPaymentDialog") != null }
        (dialog<PartialPaymentDialog>("PartialPaymentDialog")!!.dialog as AlertDialog).answer(AlertDialog.BUTTON_POSITIVE, "100")
        // Spending 100 instead: 1080 − 100 = 980.
        waitFor("a part") { text(R.id.paymentAmount) == "980" }
    }
}
