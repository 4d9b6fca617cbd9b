package listeners

import location.LocationPoint

/** What the restaurants screen tells its tabs (the map and the list). */
interface MapUiListener {
    fun onDepartmentIdSelected(departmentId: Int)

    fun onUserLocationClick(userLocation: LocationPoint) = Unit
}
