/*
 * Tests the restaurants screen, a DepartmentsParent whose child fragments are tagged map and list.
 * open starts the app signed out, taps the menu row for restaurants and waits for two restaurant
 * markers. The tests cover the map's tag filter, opening a marker's card with the distance and the
 * back-key order, and the list's legal-info copy and jump to the map.
 */
package ru.obterel.android.feature.burger.departments

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.yandex.mapkit.mapview.MapView
import model.Department
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.R
import testing.AppTest
import testing.startApp
import testing.waitFor

class DepartmentsTest : AppTest() {

    private val screen get() = top as DepartmentsParent
    private fun tab(tag: String) = screen.childFragmentManager.findFragmentByTag(tag)!!
    private val map get() = tab("map").requireView().requireViewById<MapView>(R.id.mapView)
    /**
     * Counts only visible placemarks that carry a Department. The user's location placemark and
     * filtered-out restaurants are left out.
     */
    private val markers get() = map.map.mapObjects.placemarks.filter { it.isVisible && it.userData is Department }
    /**
     * Gives null for a view that is not visible, so a hidden card reads differently from an empty
     * one.
     */
    private fun shown(id: Int) = tab("map").requireView().requireViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    private fun open() {
        activity = startApp(null)
        // The menu row is searched among the list's attached children each time, since it may not
        // be laid out yet. Each child is cast to TextView.
        val menu = { activity.findViewById<RecyclerView>(R.id.menuList)?.let { list -> (0 until list.childCount).map(list::getChildAt) }
            ?.firstOrNull { (it as TextView).text == "Рестораны" } }
        waitFor("the menu's row") { menu() != null }
        menu()!!.performClick()
        waitFor("the markers") { markers.size == 2 }
    }

    @Test
    fun theMapShowsEveryRestaurantAndTheFilterLeavesThoseWithTheTag() {
        open()
        tab("map").requireView().requireViewById<View>(R.id.btnFilter).performClick()
        // The filter is the first child fragment of the map tab, read once its view exists.
        waitFor("the filter") { tab("map").childFragmentManager.fragments.firstOrNull()?.view != null }
        val filter = tab("map").childFragmentManager.fragments.first().requireView()
        val tags = filter.requireViewById<android.view.ViewGroup>(R.id.cgTags)
        assertEquals(listOf("Веранда", "Детская комната"), (0 until tags.childCount).map { (tags.getChildAt(it) as CheckBox).text.toString() })
        // Ticks the second tag; after applying, only the restaurant with it stays as a marker.
        tags.getChildAt(1).performClick()
        filter.requireViewById<View>(R.id.btnApply).performClick()
        waitFor("one restaurant left") { markers.map { (it.userData as Department).title } == listOf("Гуляш на Тверской") }
    }

    @Test
    fun aMarkerOpensItsCardWithTheDistanceFromTheUser() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.7558; longitude = 37.6173 })
        open()
        tab("map").requireView().requireViewById<View>(R.id.btnLocation).performClick()
        // Three placemarks means the user's position has been added beside the two restaurants.
        waitFor("the user's marker") { map.map.mapObjects.placemarks.size == 3 }
        // Taps the first restaurant marker at its own point, as a user tap would.
        markers.first().let { it.tap(it.geometry) }
        waitFor("the card") { shown(R.id.tvAddress) == "Тверская улица, 12" }
        assertEquals("1,2 км от вас", shown(R.id.tvDistance))
        assertEquals("Часы работы:\nПн–Вс 10:00–23:00", shown(R.id.tvWorkTime))
        // The first back press must hide the bottom sheet. Only the second leaves the screen.
        activity.onBackPressed()
        waitFor("back closes the card first") { BottomSheetBehavior.from(tab("map").requireView().requireViewById<View>(R.id.departmentBottomSheet)).state == BottomSheetBehavior.STATE_HIDDEN }
        activity.onBackPressed()
        waitFor("then the screen") { top !is DepartmentsParent }
    }

    @Test
    fun theListCopiesTheLegalInfoAndSelectsOnTheMap() {
        open()
        screen.requireView().requireViewById<View>(R.id.tabList).performClick()
        val rows = tab("list").requireView().requireViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the second row has a view holder before its buttons are tapped.
        waitFor("the rows") { rows.findViewHolderForAdapterPosition(1) != null }
        rows.findViewHolderForAdapterPosition(1)!!.itemView.requireViewById<View>(R.id.legalInfo).performClick()
        waitFor("the legal info") { tab("list").childFragmentManager.fragments.firstOrNull()?.view != null }
        val legal = tab("list").childFragmentManager.fragments.first().requireView()
        legal.requireViewById<View>(R.id.inputLayoutCopy).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button must put the restaurant's legal details on the clipboard as one
        // newline-separated text.
        assertEquals("ООО «Гуляш»\nИНН 7701234567\nОГРН 1027700123456\nМосква, улица Арбат, 20", clipboard.primaryClip!!.getItemAt(0).text)
        // After this, Robolectric throws ActivityNotFoundException on starting an activity no
        // component matches, so the address tap below fails the test if it launches such an
        // intent.
        shadowOf(app).checkActivities(true)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.requireViewById<View>(R.id.address).performClick()
        rows.findViewHolderForAdapterPosition(1)!!.itemView.requireViewById<View>(R.id.title).performClick()
        // Tapping the title must switch to the map tab and open that restaurant's card.
        waitFor("the map's card") { tab("map").isVisible && shown(R.id.tvAddress) == "улица Арбат, 20" }
    }
}
