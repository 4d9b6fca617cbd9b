package location

import java.io.Serializable

/** A place on the map. */
data class LocationPoint(val latitude: Double, val longitude: Double) : Serializable

object LocationUtils {

    /** (0, 0) stands for "no location". */
    fun isEmpty(point: LocationPoint) = point.latitude == 0.0 && point.longitude == 0.0
}
