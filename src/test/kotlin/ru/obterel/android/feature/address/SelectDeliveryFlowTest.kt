/*
 * Drives the delivery-address flow of MainActivity against the test server. start stores the
 * token, skips the tutorial, builds the activity and waits for the two-row city list. Every test
 * then opens Moscow, which makes SelectAddressOnMapFragment the fragment in content_container.
 * After that, the map is moved with synthetic drags or the search and city dialogs. Each test
 * checks the address, the delivery bubble, and what AppCache and the server keep.
 */
package ru.obterel.android.feature.address

import appsettings.AppSettings
import testing.AppTest
import testing.waitFor
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.yandex.mapkit.mapview.MapView
import credentials.CredentialStore
import delivery.DeliveryOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.MainActivity
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.feature.address.screen.city.SelectCityDialog
import ru.obterel.android.feature.address.screen.map.SelectAddressOnMapFragment
import ru.obterel.android.feature.address.screen.search.SelectDeliverySearchDialog
import stoplist.StopListNewDialog

class SelectDeliveryFlowTest : AppTest() {

    /**
     * A null token starts the app signed out. The tutorial flag is set before the activity is
     * built so the city list is the first thing shown.
     */
    private fun start(token: String? = null) {
        CredentialStore(app).token = token
        AppSettings(app).setTutorialShown()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("city list") { cities().childCount == 2 }
    }

    /**
     * Looked up afresh on every call, because the top fragment changes as the flow moves on.
     */
    private fun cities() = top!!.requireView().requireViewById<RecyclerView>(R.id.recyclerView)

    private fun openMoscow() {
        cities().click("Москва")
        waitFor("map of Moscow") { mapText(R.id.btnCurrentCity) == "Москва" }
    }

    /**
     * A getter rather than a stored value, so each read gets the map fragment currently in
     * content_container of the top fragment.
     */
    private val map get() = top!!.childFragmentManager.findFragmentById(R.id.content_container) as SelectAddressOnMapFragment
    private fun text(view: View, id: Int) = view.requireViewById<TextView>(id).text.toString()
    private fun mapText(id: Int) = text(map.requireView(), id)

    /**
     * Matches by contains, not equality, so a row whose joined text holds the target among other
     * words is still found. The first matching row is the one clicked.
     */
    private fun RecyclerView.click(text: String) {
        waitFor("row $text") { (0 until childCount).any { text(getChildAt(it)).contains(text) } }
        (0 until childCount).map(::getChildAt).first { text(it).contains(text) }.performClick()
        // The condition is already true, so this call only hands control to waitFor once after the
        // click.
        waitFor("$text handled") { true }
    }

    /**
     * A TextView gives its text. Anything else is cast to ViewGroup, and the texts of its VISIBLE
     * children are joined with single spaces, recursing into nested groups. A leaf that is neither
     * throws ClassCastException.
     */
    private fun text(view: View): String = if (view is TextView) view.text.toString() else (view as android.view.ViewGroup).let { group ->
        (0 until group.childCount).map(group::getChildAt).filter { it.visibility == View.VISIBLE }.joinToString(" ") { text(it) }
    }

    /**
     * Turns a target coordinate into a pixel offset from the camera centre. It uses 360 / (256 ×
     * 2^zoom) degrees per pixel on both axes. For example, at zoom 10 that is about 0.00137
     * degrees per pixel. Moving from longitude 37.6000 to 37.6118 then gives dx ≈ -8.6, because
     * the finger moves opposite to the way the camera should go. For latitude, dy is positive when
     * the target lies north, since screen y grows downward.
     */
    private fun dragMapTo(lat: Double, lng: Double) {
        val view = map.requireView().requireViewById<MapView>(R.id.mapView)
        val camera = view.map.cameraPosition
        val degreesPerPixel = 360.0 / (256.0 * Math.pow(2.0, camera.zoom.toDouble()))
        val dx = ((camera.target.longitude - lng) / degreesPerPixel).toFloat()
        val dy = ((lat - camera.target.latitude) / degreesPerPixel).toFloat()
        val time = SystemClock.uptimeMillis()
        // A press at (200, 200), two moves to half and then the full offset, and a release at the
        // end point. All four events share one down time.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
            .forEach { (action, part) -> view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 200 + dx * part, 200 + dy * part, 0)) }
    }

    @Test
    fun freshStartPicksCityAndAddressOnMapAndStoresTheOption() {
        val token = server.addUser("79990001122")
        start(token)
        // Typing a fragment of a name filters the city list down to the single match. Clearing it
        // restores both rows before Moscow is tapped.
        top!!.requireView().requireViewById<EditText>(R.id.searchInput).setText("каз")
        waitFor("filtered") { cities().childCount == 1 && text(cities().getChildAt(0)) == "Казань" }
        top!!.requireView().requireViewById<EditText>(R.id.searchInput).setText("")
        openMoscow()
        // The first point is expected to be outside delivery, so the bubble shows the no-delivery
        // message. The second point lands on an address with delivery terms.
        dragMapTo(55.9845, 37.1455)
        waitFor("no delivery there") { text(map.requireView().requireViewById(R.id.bubble)) == "Сюда мы пока не доставляем" }
        dragMapTo(55.7579, 37.6118)
        waitFor("address") { mapText(R.id.tvAddress) == "Тверская улица, 7" }
        assertEquals("Доставим за 48 мин Доставка 150 ₽, бесплатно от 1500 ₽", text(map.requireView().requireViewById(R.id.bubble)))
        map.requireView().requireViewById<View>(R.id.btnDeliveryTerms).performClick()
        // The terms dialog is found by its tag string in the map fragment's child manager and read
        // only once its view exists.
        waitFor("terms") { map.childFragmentManager.findFragmentByTag("ru.goulash.losossir.DeliveryTermsDialog")?.view != null }
        val terms = map.childFragmentManager.findFragmentByTag("ru.goulash.losossir.DeliveryTermsDialog")!!.requireView()
        assertEquals("Стоимость доставки — 150 ₽ При заказе от 1500 ₽ — 0 ₽", text(terms.requireViewById(R.id.terms)))

        // Confirming the address returns to MainTabsFragment. The chosen option must then be both
        // cached locally and sent to the server.
        map.requireView().requireViewById<View>(R.id.addressButton).performClick()
        waitFor("main top") { top is MainTabsFragment }
        val option = AppCache(app).deliveryOption!!
        assertEquals(DeliveryOption.DeliveryType.DELIVERY to "Тверская улица, 7", option.type to option.address.title)
        assertEquals("Тверская улица, 7", server.user(token)["deliveryOption"].asJsonObject["title"].asString)
    }

    @Test
    fun currentLocationAndSearchFindAddressesAndTheCityDialogChangesTheCity() {
        // The last known GPS location is seeded before the activity starts, so it is already there
        // when the map asks for a position.
        val location = android.location.Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.7660; longitude = 37.6030 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        start()
        openMoscow()
        // Only coarse location is granted. Fine location is set to show a rationale, and the
        // pending request is answered with coarse granted and every other permission denied. The
        // app is then expected to place the map at the rough position.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, true)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, request.requestedPermissions.map {
            if (it == android.Manifest.permission.ACCESS_COARSE_LOCATION) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray())
        waitFor("address where the user is, roughly") { mapText(R.id.tvAddress) == "Тверская улица, 18" }
        dragMapTo(55.7579, 37.6118)
        waitFor("another address") { mapText(R.id.tvAddress) == "Тверская улица, 7" }
        // After a drag elsewhere, the current-location button must bring the map back to the
        // user's address.
        map.requireView().requireViewById<View>(R.id.btnCurrentLocation).performClick()
        waitFor("address where the user is") { mapText(R.id.tvAddress) == "Тверская улица, 18" }
        map.requireView().requireViewById<View>(R.id.searchField).performClick()
        waitFor("search") { map.childFragmentManager.findFragmentByTag("dialogSelectDeliverySearch")?.view != null }
        val search = map.childFragmentManager.findFragmentByTag("dialogSelectDeliverySearch") as SelectDeliverySearchDialog
        search.requireView().requireViewById<EditText>(R.id.searchInput).setText("ленинский")
        // The search result row is tapped through the same contains-matching click used for the
        // city list.
        search.requireView().requireViewById<RecyclerView>(R.id.recycler).click("Ленинский проспект, 45")
        waitFor("found address on the map") { mapText(R.id.tvAddress) == "Ленинский проспект, 45" }
        // Only the end of the bubble is checked, so the wording before the delivery price can
        // vary.
        assertTrue(text(map.requireView().requireViewById(R.id.bubble)).endsWith("Доставка 250 ₽, бесплатно от 1500 ₽"))

        map.requireView().requireViewById<View>(R.id.btnCurrentCity).performClick()
        waitFor("city dialog") { map.childFragmentManager.findFragmentByTag("SelectCityDialog")?.view != null }
        val dialog = map.childFragmentManager.findFragmentByTag("SelectCityDialog") as SelectCityDialog
        dialog.requireView().requireViewById<RecyclerView>(R.id.recyclerView).click("Казань")
        // The dialog must also be removed, not only the city label changed. The cached city id 2
        // is the second row of the city list.
        waitFor("Kazan") { mapText(R.id.btnCurrentCity) == "Казань" && !dialog.isAdded }
        assertEquals(2, AppCache(app).cityId)
    }

    @Test
    fun pickupShowsRestaurantsAndConfirmShowsTheStopList() {
        val token = server.addUser("79990001133")
        // Product 101 in the cart is what the stop list later reports as unavailable.
        server.user(token).getAsJsonArray("cart").add(101)
        start(token)
        openMoscow()
        // Checks the radio button with id 1. The next wait expects two restaurant placemarks on
        // the map.
        map.requireView().requireViewById<RadioGroup>(R.id.rgDeliveryTypes).check(1)
        waitFor("restaurant markers") { map.requireView().requireViewById<MapView>(R.id.mapView).map.mapObjects.placemarks.size == 2 }
        map.requireView().requireViewById<View>(R.id.searchField).performClick()
        waitFor("search") { map.childFragmentManager.findFragmentByTag("dialogSelectDeliverySearch")?.view != null }
        val search = map.childFragmentManager.findFragmentByTag("dialogSelectDeliverySearch") as SelectDeliverySearchDialog
        search.requireView().requireViewById<RecyclerView>(R.id.recycler).click("Гуляш на Тверской")
        waitFor("restaurant chosen") { mapText(R.id.tvAddress) == "Гуляш на Тверской" }

        map.requireView().requireViewById<View>(R.id.addressButton).performClick()
        // The stop list is added to the activity's fragment manager, not the map's, and the server
        // must already hold the SELF option by then.
        waitFor("stop list") { activity.supportFragmentManager.findFragmentByTag("StopListNewDialog.TAG")?.view != null }
        val stops = activity.supportFragmentManager.findFragmentByTag("StopListNewDialog.TAG") as StopListNewDialog
        assertEquals("Гуляш по-венгерски", text(stops.requireView().requireViewById(R.id.stopItems)))
        assertEquals("SELF", server.user(token)["deliveryOption"].asJsonObject["type"].asString)
        waitFor("main top") { top is MainTabsFragment }
    }
}
