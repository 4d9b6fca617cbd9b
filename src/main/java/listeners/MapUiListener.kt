/*
 * Map screen callbacks; implementers may skip onUserLocationClick, which defaults to doing
 * nothing.
 */
package listeners

import location.LocationPoint

interface MapUiListener {
    fun onDepartmentIdSelected(departmentId: Int)

    fun onUserLocationClick(userLocation: LocationPoint) = Unit
}
