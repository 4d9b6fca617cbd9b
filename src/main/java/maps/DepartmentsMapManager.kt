/*
 * Draws department placemarks on a map view and drives their highlighting, filtering, camera and
 * padding. Department markers are not stored. Each call finds them again by scanning the map's
 * placemarks for Department userData. This keeps the separately tracked user-location marker,
 * whose userData is a LocationPoint, out of every department operation.
 */
package maps

import android.content.Context
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import location.LocationPoint
import model.Department as DepartmentInfoModel
import ru.obterel.android.R

class DepartmentsMapManager(private val context: Context) {

    private var locationMarker: PlacemarkMapObject? = null

    private fun departmentMarkers(mapView: MapView) = mapView.map.mapObjects.placemarks.filter { it.userData is DepartmentInfoModel }

    /**
     * Only valid on placemarks that passed departmentMarkers; on any other placemark the cast
     * throws.
     */
    private fun PlacemarkMapObject.department() = userData as DepartmentInfoModel

    fun showDepartments(mapView: MapView, departments: List<DepartmentInfoModel>, listener: MapObjectTapListener) {
        // Old department markers are removed first, so repeated calls do not stack duplicates; the
        // location marker stays.
        departmentMarkers(mapView).forEach(mapView.map.mapObjects::remove)
        departments.forEach {
            mapView.map.mapObjects.addPlacemark(Point(it.latitude, it.longitude)).apply {
                userData = it
                setIcon(ImageProvider.fromResource(context, R.drawable.ic_marker))
                addTapListener(listener)
            }
        }
    }

    /**
     * A null id matches no department, so every marker gets the default icon.
     */
    fun highlightDepartment(mapView: MapView, departmentId: Int?) = departmentMarkers(mapView).forEach {
        it.setIcon(ImageProvider.fromResource(context, if (it.department().id == departmentId) R.drawable.ic_marker_selected else R.drawable.ic_marker))
    }

    fun filterDepartments(mapView: MapView, departmentIds: List<Int>) =
        departmentMarkers(mapView).forEach { it.isVisible = it.department().id in departmentIds }

    fun setBottomPadding(mapView: MapView, height: Int) = mapView.setPadding(0, 0, 0, height)

    fun moveCamera(mapView: MapView, latitude: Double, longitude: Double, zoom: Float) =
        mapView.map.move(CameraPosition(Point(latitude, longitude), zoom, 0f, 0f))

    /**
     * Uses a fixed zoom of 14.
     */
    fun moveToLocation(mapView: MapView, location: LocationPoint) = moveCamera(mapView, location.latitude, location.longitude, 14f)

    fun showLocationMarker(mapView: MapView, location: LocationPoint) {
        // Only one location marker exists at a time; the previous one is removed before the new
        // one is added.
        locationMarker?.let(mapView.map.mapObjects::remove)
        locationMarker = mapView.map.mapObjects.addPlacemark(Point(location.latitude, location.longitude)).apply { userData = location }
    }

    /**
     * Resets only the bottom padding; markers and camera stay as they are.
     */
    fun clear(mapView: MapView) = setBottomPadding(mapView, 0)
}
