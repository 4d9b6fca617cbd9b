/*
 * Tests checkout in CartConfirmationFragment. openCheckout gives a new user a cart, an extra item
 * and a delivery address, goes from the home screen through the cart to checkout, and waits for
 * the expected total. pay chooses a way to pay from the payment sheet. The tests cover cash with
 * change, card payment through an activity started for result, SBP bank choice, a new card form,
 * address details and dishes a restaurant can't make. Orders and cart are read back from the
 * server's user data.
 */
package ru.obterel.android.feature.cart

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.order.OrderFragment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.R
import ru.obterel.android.feature.cart.confirmation.CartConfirmationFragment
import ru.obterel.android.feature.cart.confirmation.dialog.address.AddressesConfirmationDialog
import ru.obterel.android.feature.cart.confirmation.dialog.card.ChooseCardFragment
import ru.obterel.android.feature.cart.confirmation.dialog.payment.CartChangeRedesignDialog
import ru.obterel.android.feature.cart.confirmation.dialog.sbp.SbpPaymentDialog
import ru.obterel.android.view.dialog.StopListDialog
import ru.obterel.android.feature.cart.confirmation.dialog.payment.CartPaymentFragment
import ru.obterel.android.feature.cart.delivery.CartDeliveryFragment
import ru.obterel.android.feature.catalog.screens.home.HomeFragment
import testing.AppTest
import testing.startApp
import testing.waitFor
import testing.gateway
import utils.ArrayUtils

class CartConfirmationFragmentTest : AppTest() {

    /**
     * Set by openCheckout, so every test must call it before reading orders.
     */
    private lateinit var token: String

    private val main get() = top as MainTabsFragment
    private val screen get() = main.childFragmentManager.findFragmentById(R.id.main_container)
    private val checkout get() = screen as CartConfirmationFragment
    private fun view(id: Int) = checkout.requireView().requireViewById<View>(id)
    /**
     * A getter, so each read sees the orders the server holds at that moment.
     */
    private val orders get() = server.user(token).getAsJsonArray("orders").map { it.asJsonObject }

    /**
     * nearSecond picks one of two delivery points. The test with product 101 uses the other point,
     * which there leads to a stop list, and expects a total of 1260 instead of 1220.
     */
    private fun openCheckout(products: List<Int> = listOf(3, 3), nearSecond: Boolean = true, total: String = "1220") {
        token = server.addUser("79990001122")
        server.user(token).apply {
            add("cart", JsonArray().apply { products.forEach(::add) })
            add("additional", JsonObject().apply { addProperty("203", 1) })
            add("deliveryOption", JsonObject().apply {
                addProperty("type", "DELIVERY"); addProperty("cityId", 1); addProperty("title", "Новый Арбат, 2")
                addProperty("latitude", if (nearSecond) 55.751 else 55.765); addProperty("longitude", if (nearSecond) 37.594 else 37.606)
            })
        }
        activity = startApp(token)
        waitFor("main screen") { screen is HomeFragment }
        main.openCart()
        // Checkout is reached only from the cart screen, after its rows have been laid out.
        waitFor("cart") { (screen as? CartDeliveryFragment)?.view?.findViewById<RecyclerView>(R.id.cartRecycler)?.childCount ?: 0 > 0 }
        (screen as CartDeliveryFragment).requireView().requireViewById<View>(R.id.paymentLayout).performClick()
        waitFor("checkout with delivery") { (screen as? CartConfirmationFragment)?.view?.findViewById<TextView>(R.id.totalAmount)?.text == total }
    }

    private fun pay(title: String) {
        view(R.id.tvPaymentType).performClick()
        val sheet = { checkout.childFragmentManager.findFragmentByTag("cart_payment") as? CartPaymentFragment }
        val rows = { sheet()?.view?.findViewById<RecyclerView>(R.id.recycler) }
        // Waits for at least four payment rows and clicks the first whose text equals the title
        // exactly.
        waitFor("ways to pay") { (rows()?.childCount ?: 0) >= 4 }
        (0 until rows()!!.childCount).map(rows()!!::getChildAt).first { (it as TextView).text == title }.performClick()
    }

    @Test
    fun aCashOrderWithChangeOpensTheOrderAndEmptiesTheCart() {
        openCheckout()
        pay("Наличными курьеру")
        val change = { checkout.childFragmentManager.findFragmentByTag("ru.goulash.losossirCart.Change.Redesign") as? CartChangeRedesignDialog }
        val tabs = { change()?.view?.findViewById<ViewGroup>(R.id.tabLayout) }
        // Three banknote tabs match the three values changeVariants gives for a total of 1220.
        waitFor("banknotes") { (tabs()?.childCount ?: 0) == 3 }
        (0 until tabs()!!.childCount).map { tabs()!!.getChildAt(it) as TextView }.first { it.text == "2000" }.performClick()
        waitFor("cash chosen") { (view(R.id.tvPaymentType) as TextView).text == "Наличными курьеру" }
        view(R.id.btnConfirmOrder).performClick()
        waitFor("the order") { top is OrderFragment }
        // The chosen banknote is stored as the order's change, and placing the order empties the
        // server cart.
        assertEquals("2000", orders.single()["change"].asString)
        assertEquals(1, orders.single()["paymentType"].asInt)
        assertEquals(0, server.user(token).getAsJsonArray("cart").size())
    }

    @Test
    fun aCardOrderNeedsAnEmailAndOpensOnlyOncePaid() {
        openCheckout()
        pay("Картой онлайн")
        waitFor("card chosen") { (view(R.id.tvPaymentType) as TextView).text == "Картой онлайн" }
        (view(R.id.emailET) as EditText).setText("ivan@")
        view(R.id.btnConfirmOrder).performClick()
        // The email check happens on the click itself, so the error is read straight away and no
        // order exists yet.
        assertEquals("Неверный e-mail", (view(R.id.emailET) as EditText).error)
        assertTrue(orders.isEmpty())

        (view(R.id.emailET) as EditText).setText("ivan@example.com")
        view(R.id.btnConfirmOrder).performClick()
        waitFor("the payment page") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // gateway answers the started payment activity and gives its result code. While the order
        // is unpaid the result is RESULT_CANCELED and the toast says payment failed.
        val unpaid = gateway(activity, shadowOf(activity).nextStartedActivityForResult.intent)
        assertEquals(Activity.RESULT_CANCELED, unpaid)
        waitFor("not paid") { ShadowToast.getTextOfLatestToast() == "Оплата не прошла" }

        // The order made by the first attempt is marked paid, so the second attempt returns
        // RESULT_OK and opens the order.
        server.pay(orders.single()["orderId"].asInt)
        view(R.id.btnConfirmOrder).performClick()
        waitFor("the payment page again") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(Activity.RESULT_OK, gateway(activity, shadowOf(activity).nextStartedActivityForResult.intent))
        waitFor("the order") { top is OrderFragment }
    }

    @Test
    fun changeIsOfferedFromEachBanknoteAboveTheTotal() {
        // For 1220 the offer is 1500, 2000 and 5000. For 1000 a banknote equal to the total is not
        // offered, so only 2000 and 5000 remain.
        assertEquals(listOf(1500, 2000, 5000), ArrayUtils.changeVariants(1220, listOf(500, 1000, 2000, 5000)))
        assertEquals(listOf(2000, 5000), ArrayUtils.changeVariants(1000, listOf(500, 1000, 2000, 5000)))
    }

    /**
     * Returns the fragment with the tag only once its view exists, cast to the requested type.
     * Otherwise it returns null.
     */
    private fun <T> dialog(tag: String) = checkout.childFragmentManager.findFragmentByTag(tag)?.takeIf { it.view != null } as T?

    @Test
    fun addressDetailsNeedAFlatAndAreKeptForTheOrder() {
        openCheckout()
        view(R.id.tvAddress).performClick()
        waitFor("address details") { dialog<AddressesConfirmationDialog>("AddressesConfirmationDialog") != null }
        val details = dialog<AddressesConfirmationDialog>("AddressesConfirmationDialog")!!.requireView()
        details.requireViewById<View>(R.id.editButton).performClick()
        // Saving without a flat is refused with a toast. The flat and floor then show in the
        // subtitle and reach the server's delivery option.
        waitFor("a flat asked") { ShadowToast.getTextOfLatestToast() == "Укажите квартиру или отметьте частный дом" }
        details.requireViewById<EditText>(R.id.editAddressFlatTil).setText("12")
        details.requireViewById<EditText>(R.id.editAddressFloorTil).setText("3")
        details.requireViewById<View>(R.id.editButton).performClick()
        waitFor("details shown") { (view(R.id.addressSelectionSubtitle) as TextView).text == "кв. 12, этаж 3" }
        assertEquals("12", server.user(token).getAsJsonObject("deliveryOption")["flat"].asString)
    }

    @Test
    fun dishesTheRestaurantCantMakeLeaveTheOrderWhichThenGoesOn() {
        openCheckout(listOf(3, 101), nearSecond = false, total = "1260")
        pay("Наличными курьеру")
        waitFor("banknotes") { dialog<CartChangeRedesignDialog>("ru.goulash.losossirCart.Change.Redesign") != null }
        // The button that declines change lets cash be chosen without picking a banknote.
        dialog<CartChangeRedesignDialog>("ru.goulash.losossirCart.Change.Redesign")!!.requireView().requireViewById<View>(R.id.buttonDont).performClick()
        waitFor("cash chosen") { (view(R.id.tvPaymentType) as TextView).text == "Наличными курьеру" }
        view(R.id.btnConfirmOrder).performClick()
        val stops = { checkout.childFragmentManager.fragments.filterIsInstance<StopListDialog>().firstOrNull()?.view?.findViewById<RecyclerView>(R.id.rvPositions) }
        waitFor("the goulash can't be made") { (stops()?.getChildAt(0) as? TextView)?.text == "Гуляш по-венгерски" }
        // The server cart has already lost product 101 while the stop list is showing. Accepting
        // it places the order with product 3 only.
        assertEquals(listOf(3), server.user(token).getAsJsonArray("cart").map { it.asInt })
        checkout.childFragmentManager.fragments.filterIsInstance<StopListDialog>().first().requireView().requireViewById<View>(R.id.btnAccept).performClick()
        waitFor("the order without it") { top is OrderFragment }
        assertEquals(listOf(3), orders.single()["items"].asJsonArray.map { it.asJsonObject["productId"].asInt })
    }

    @Test
    fun anSbpOrderOpensTheLinkInTheBankFound() {
        openCheckout()
        pay("СБП")
        (view(R.id.emailET) as EditText).setText("ivan@example.com")
        view(R.id.btnConfirmOrder).performClick()
        val banks = { dialog<SbpPaymentDialog>("ru.goulash.losossir_sbp_payment_dialog")?.view?.findViewById<RecyclerView>(R.id.recycler) }
        waitFor("banks") { banks()?.childCount == 3 }
        dialog<SbpPaymentDialog>("ru.goulash.losossir_sbp_payment_dialog")!!.requireView().requireViewById<EditText>(R.id.search).setText("Альфа")
        waitFor("one bank") { banks()?.childCount == 1 }
        banks()!!.getChildAt(0).performClick()
        val link = shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("ru.goulash.losossir.extra.QR_URL")
        // The expected link is the bank's scheme, then the server URL without its own scheme, then
        // pay/1.
        assertEquals("bank100000000008://" + server.url.substringAfter("://") + "pay/1", link)
    }

    @Test
    fun aNewCardIsCheckedAndPaysEncrypted() {
        openCheckout()
        pay("Новая карта")
        waitFor("the card's form") { dialog<ChooseCardFragment>("choose_card") != null }
        val form = dialog<ChooseCardFragment>("choose_card")!!.requireView()
        val field = { id: Int, text: String -> form.requireViewById<EditText>(id).setText(text) }
        // phoneET takes the card number here. The first number is rejected with an error; changing
        // only its last digit makes the form accept it.
        field(R.id.phoneET, "4111 1111 1111 1112")
        field(R.id.cardET, "1230")
        field(R.id.cvvET, "123")
        form.requireViewById<View>(R.id.submitCardBtn).performClick()
        assertEquals("Неверный номер карты", form.requireViewById<EditText>(R.id.phoneET).error)
        field(R.id.phoneET, "4111 1111 1111 1111")
        form.requireViewById<View>(R.id.submitCardBtn).performClick()
        // An accepted card is shown by its last four digits. The order then stores payment type 6.
        waitFor("the card chosen") { (view(R.id.tvPaymentType) as TextView).text == "*1111" }
        (view(R.id.emailET) as EditText).setText("ivan@example.com")
        view(R.id.btnConfirmOrder).performClick()
        waitFor("the payment page") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(6, orders.single()["paymentType"].asInt)
    }
}
