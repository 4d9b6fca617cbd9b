/*
 * Places one tappable placemark per department on a map and swaps icons to mark a selection.
 * Markers are remembered by department id, and each placemark carries its department as userData
 * for tap handlers.
 */
package mapmarkers

import addresses.Address
import android.content.Context
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.runtime.image.ImageProvider
import ru.obterel.android.R

class MapMarkers(context: Context) {

    private val markers = mutableMapOf<Int, PlacemarkMapObject>()
    private val markerIcon = ImageProvider.fromResource(context, R.drawable.ic_marker)

    fun addMarkers(map: Map, departments: List<Address.Department>, listener: MapObjectTapListener) {
        // Resets the id lookup so that showMarker sees only this call's placemarks; a repeated
        // department id keeps the last one.
        markers.clear()
        departments.forEach { department ->
            markers[department.id] = map.mapObjects.addPlacemark(Point(department.location.latitude, department.location.longitude)).apply {
                userData = department
                setIcon(markerIcon)
                addTapListener(listener)
            }
        }
    }

    fun showMarker(context: Context, departmentId: Int) {
        // Every stored marker is reset: the matching id gets the selected icon and all others get
        // the default, so an unknown id clears the selection.
        markers.forEach { (id, marker) -> marker.setIcon(if (id == departmentId) ImageProvider.fromResource(context, R.drawable.ic_marker_selected) else markerIcon) }
    }
}
