/*
 * Covers the home screen: the catalog with its category chips, stories and their pager, the cart
 * button, rating and stop-list prompts, sort and search dialogs, the offline state and the address
 * header. Tests seed the fake server or the local AppCache before startApp. They then read the
 * catalog from its CatalogAdapter list and visible rows, poll with waitFor for asynchronous loads
 * and click views. The helpers look up the home fragment anew on each access, so they fail while
 * another screen fills the main container.
 */
package ru.obterel.android.feature.catalog

import testing.AppTest
import testing.startApp
import testing.waitFor
import adapters.CatalogAdapter
import addresses.Address
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.screens.PromoPageFragment
import java.time.Duration
import ru.obterel.android.feature.catalog.stories.BannerFragment
import ru.obterel.android.feature.catalog.stories.BannerPagerFragment
import delivery.DeliveryOption
import delivery.PriceTime
import items.ProductItem
import location.LocationPoint
import models.CategoryHeaderItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.MainActivity
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.feature.address.screen.map.SelectAddressOnMapFragment
import ru.obterel.android.feature.catalog.screens.home.HomeFragment

class HomeFragmentTest : AppTest() {

    private fun start(token: String? = null, intent: Intent = Intent(app, MainActivity::class.java)) {
        activity = startApp(token, intent)
    }

    private val main get() = top as MainTabsFragment
    private val home get() = main.childFragmentManager.findFragmentById(R.id.main_container) as HomeFragment
    private fun view(id: Int): View = home.requireView().requireViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * The list mixes category headers and products in display order.
     */
    private val catalog get() = (view(R.id.rvCatalog) as RecyclerView).adapter as CatalogAdapter
    /**
     * The first visible adapter position, compared with getCategoryPosition to tell which category
     * is at the top.
     */
    private fun firstVisible() = ((view(R.id.rvCatalog) as RecyclerView).layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
    /**
     * Headers give their name and any other item is cast to ProductItem, so a third item type
     * would throw here.
     */
    private fun names() = catalog.currentList.map { (it as? CategoryHeaderItem)?.name ?: (it as ProductItem).name }

    /**
     * Waits until a fragment with the tag has a view, then returns it with an unchecked cast;
     * calling it alone also checks that the dialog appeared.
     */
    private fun <T : DialogFragment> dialog(tag: String): T {
        waitFor(tag) { home.childFragmentManager.findFragmentByTag(tag)?.view != null }
        @Suppress("UNCHECKED_CAST")
        return home.childFragmentManager.findFragmentByTag(tag) as T
    }

    /**
     * A row without dishName yields "null", because toString on a null value returns that string.
     */
    private fun RecyclerView.rowTexts() = (0 until childCount).map { (getChildAt(it).findViewById<TextView>(R.id.dishName))?.text.toString() }

    @Test
    fun catalogByCategoryAndAChipScrollsToItsCategory() {
        start()
        // 16 entries, headers and products together.
        waitFor("catalog") { catalog.currentList.size == 16 }
        // Each category header is followed by its dishes.
        assertEquals(listOf("Супы", "Борщ с пампушками", "Солянка мясная", "Куриный суп с лапшой", "Горячее"), names().take(5))
        val chips = view(R.id.rvCategory) as RecyclerView
        waitFor("chips") { chips.childCount == 4 }
        // The chip at index 2 scrolls to category 3, the salads; index 3 below goes to category 4,
        // the drinks.
        chips.getChildAt(2).performClick()
        waitFor("salads at the top") { firstVisible() == catalog.getCategoryPosition(3) }
        val rows = view(R.id.rvCatalog) as RecyclerView
        val caesar = (0 until rows.childCount).map(rows::getChildAt).first { it.findViewById<TextView>(R.id.productName)?.text == "Салат Цезарь с курицей" }
        assertEquals("its tag and the discount icon", 2, caesar.requireViewById<ViewGroup>(R.id.productTags).childCount)
        chips.getChildAt(3).performClick()
        waitFor("drinks at the top") { firstVisible() == catalog.getCategoryPosition(4) }
    }

    @Test
    fun deepLinkToACategoryOpensTheCatalogThere() {
        // The show_category link for category 3 starts the catalog scrolled to that category's
        // header.
        start(intent = Intent(app, MainActivity::class.java)
            .putExtra("ru.goulash.losossir.extra.NAVIGATION.ACTION", "show_category")
            .putExtra("ru.goulash.losossir.extra.NAVIGATION.CATEGORY_ID", 3))
        waitFor("salads at the top") { catalog.currentList.isNotEmpty() && firstVisible() == catalog.getCategoryPosition(3) }
    }

    @Test
    fun aStoryOpensItsPageThatTurnsByItselfAndCloses() {
        start()
        val stories = view(R.id.rvStories) as RecyclerView
        waitFor("stories") { stories.childCount == 3 }
        stories.getChildAt(1).performClick()
        // The story opens PromoPageFragment in the main container, which hosts the pager in its
        // own main_container.
        val pager = { (main.childFragmentManager.findFragmentById(R.id.main_container) as PromoPageFragment)
            .childFragmentManager.findFragmentById(R.id.main_container) as BannerPagerFragment }
        val viewPager = { pager().requireView() as ViewPager2 }
        // The current page's fragment is found by the tag "f" plus currentItem.
        val title = { pager().childFragmentManager.findFragmentByTag("f${viewPager().currentItem}")!!.requireView().requireViewById<TextView>(R.id.bannerTitle).text }
        // Tapping the second story opens the pager at index 1.
        waitFor("second page") { viewPager().currentItem == 1 && title() == "Доставка за 30 минут" }
        // Moving the main looper's clock one page duration plus 200 ms ahead lets the page's timer
        // turn it with no input.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BannerFragment.DURATION_MS + 200))
        waitFor("third page") { viewPager().currentItem == 2 && title() == "Бонусы за заказы" }
        // Closing on the third page returns to the home screen.
        pager().childFragmentManager.findFragmentByTag("f2")!!.requireView().requireViewById<View>(R.id.bannerClose).performClick()
        waitFor("home again") { main.childFragmentManager.findFragmentById(R.id.main_container) is HomeFragment }
    }

    @Test
    fun theYearReviewIsTheFirstStoryAndItsPageTurnsToTheShops() {
        val token = server.addUser("79990002255")
        // A yearReview record on the user adds a fourth story, shown first.
        server.user(token).add("yearReview", com.google.gson.JsonParser().parse("""{"ordersCount":12,"favouriteDish":"Гуляш по-венгерски","bonuses":340}"""))
        start(token)
        val stories = view(R.id.rvStories) as RecyclerView
        waitFor("four stories") { stories.childCount == 4 }
        stories.getChildAt(0).performClick()
        val pager = { (main.childFragmentManager.findFragmentById(R.id.main_container) as PromoPageFragment)
            .childFragmentManager.findFragmentById(R.id.main_container) as BannerPagerFragment }
        val page = { pager().childFragmentManager.findFragmentByTag("f${(pager().requireView() as ViewPager2).currentItem}")!!.requireView() }
        waitFor("the year") { page().requireViewById<TextView>(R.id.yearOrders).text == "12 заказов" }
        // A synthetic ACTION_UP at (400, 100) on the page, which is expected to move on to the
        // shop's first story.
        page().dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 400f, 100f, 0))
        waitFor("the shop's first story") { page().findViewById<TextView>(R.id.bannerTitle)?.text == "Новое меню" }
    }

    @Test
    fun cartButtonShowsTheUsersCartAndWhatIsMissingToTheMinimum() {
        val token = server.addUser("79990002233")
        // Product 8 at 150.
        server.user(token).getAsJsonArray("cart").apply { add(8) }
        server.user(token).add("bonusCard", com.google.gson.JsonParser().parse("""{"balance":"0","cashbackPercentage":5}"""))
        start(token)
        waitFor("cart button") { view(R.id.btnToCart).visibility == View.VISIBLE }
        assertEquals("1 шт.", text(R.id.cartCount))
        assertEquals("150 ₽", text(R.id.cartTotal))
        // 150 in the cart leaves 550 to reach the 700 minimum.
        assertEquals("До минимального заказа 550 ₽", text(R.id.cartMinimum))
        // The catalog item's count mirrors the server cart.
        assertEquals(1, (catalog.currentList.first { it is ProductItem && it.id == 8 } as ProductItem).count)
        // 5% cashback on 150 is 7.5, shown as 7.
        assertEquals("+7 бонусов", home.requireView().requireViewById<TextView>(R.id.bonusesText).text.toString())
        waitFor("the cashback hint, once") { home.requireView().findViewById<TextView>(R.id.bonusProgressText)?.text == "Кешбэк 5%: +7 бонусов с заказа" }
    }

    @Test
    fun aDeliveredOrderAsksForItsRatingAndTheStopListShowsDishesThePlaceCantMake() {
        val token = server.addUser("79990002244")
        server.user(token).apply {
            getAsJsonArray("cart").add(101)
            // Self pickup at department 1, used by the stop-list check below.
            add("deliveryOption", com.google.gson.JsonParser().parse("""{"type":"SELF","cityId":1,"departmentId":1}"""))
            // A delivered order, which makes home ask for a rating.
            getAsJsonArray("orders").add(com.google.gson.JsonParser().parse("""{"orderId":7,"number":"A-7","status":"delivered","date":1765400000000,"photos":[]}"""))
        }
        start(token)
        waitFor("rating sheet") { view(R.id.ratingContainer).visibility == View.VISIBLE }
        // Keeps only letters, digits, the escaped sign, spaces and hyphens, so other formatting
        // around the number does not affect the comparison.
        assertEquals("\u2116 A-7", text(R.id.tvOrderNumber).filter { it.isLetterOrDigit() || it == '\u2116' || it == ' ' || it == '-' })
        // The stop list is shown from the activity's fragment manager, not home's.
        val stops = { activity.supportFragmentManager.findFragmentByTag("StopListNewDialog.TAG")!!.requireView() }
        // Goulash in the cart is listed as a dish the chosen department can't make.
        waitFor("stop list") { (stops().requireViewById<ViewGroup>(R.id.stopItems).getChildAt(0) as TextView).text == "Гуляш по-венгерски" }
    }

    @Test
    fun sortReordersTheCatalogAndSearchFindsDishesByPartOfTheName() {
        start()
        waitFor("catalog") { catalog.currentList.size == 16 }
        view(R.id.btnSort).performClick()
        dialog<DialogFragment>("ru.goulash.losossirTAG.SORT.CATALOG").requireView().requireViewById<View>(R.id.sortPriceAsc).performClick()
        // Index 0 is the soups header, so index 1 is the cheapest soup.
        waitFor("cheapest soup first") { names()[1] == "Куриный суп с лапшой" }

        view(R.id.etSearch).performClick()
        val search = dialog<DialogFragment>("ru.goulash.losossirTAG.SEARCH.DISH").requireView()
        val dishes = search.requireViewById<RecyclerView>(R.id.dishes)
        // The search matches part of the name regardless of case: "гуляш" finds "Гуляш
        // по-венгерски".
        search.requireViewById<EditText>(R.id.searchInput).setText("гуляш")
        waitFor("found") { dishes.rowTexts() == listOf("Гуляш по-венгерски") }
        search.requireViewById<EditText>(R.id.searchInput).setText("пицца")
        // With no match the list is empty and nothingFound is shown.
        waitFor("nothing found") { search.requireViewById<View>(R.id.nothingFound).visibility == View.VISIBLE && dishes.childCount == 0 }
    }

    @Test
    fun connectionErrorThenRetryFillsTheCatalog() {
        // Offline before start, so the first load fails.
        server.offline = true
        start()
        waitFor("connection error") { view(R.id.internetConnectionError).visibility == View.VISIBLE }
        server.offline = false
        view(R.id.btnRetry).performClick()
        // After going online, retry loads all 16 entries and hides the error.
        waitFor("catalog") { catalog.currentList.size == 16 && view(R.id.internetConnectionError).visibility != View.VISIBLE }
    }

    @Test
    fun deliveryOptionShowsItsAddressThenTheDialogsComeOneAfterAnother() {
        // A delivery option written to AppCache before launch, so the header starts from it.
        AppCache(app).deliveryOption = DeliveryOption(DeliveryOption.DeliveryType.DELIVERY, 1,
            Address.User.Delivery("Тверская улица, 7", "Москва", LocationPoint(55.7579, 37.6118), PriceTime(150f, 33, 48, null, emptyList())))
        // A newer version on the server makes the update dialog appear.
        server.latestVersion = "1.60.0"
        start()
        // The street and the house number fill separate views.
        waitFor("address") { text(R.id.tvAddressStreet) == "Тверская улица," && text(R.id.tvAddressNumber) == "7" }
        // The shown time matches the 48 passed to PriceTime.
        assertEquals("Доставим за 48 мин", text(R.id.tvDeliveryInfo))
        // Confirming the address check lets the update dialog follow.
        dialog<DialogFragment>("CheckAddressModal").requireView().requireViewById<View>(R.id.btnConfirm).performClick()
        dialog<DialogFragment>("NewUpdateHomeDialog")
        // The address header opens the map in the main container.
        view(R.id.cntrAddress).performClick()
        waitFor("the map over the catalog") { main.childFragmentManager.findFragmentById(R.id.main_container) is SelectAddressOnMapFragment }
    }

    @Test
    fun backFromTheAddressScreenOpenedFromTheHeaderShowsTheCatalogAgain() {
        start()
        view(R.id.cntrAddress).performClick()
        waitFor("the map") { main.childFragmentManager.findFragmentById(R.id.main_container) is SelectAddressOnMapFragment }
        // Back from the map restores the catalog without closing the activity.
        activity.onBackPressed()
        waitFor("the catalog") { main.childFragmentManager.findFragmentById(R.id.main_container) is HomeFragment }
        assertFalse(activity.isFinishing)
    }
}
