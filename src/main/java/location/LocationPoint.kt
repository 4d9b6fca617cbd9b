/*
 * Holds a serializable coordinate pair and reads the device's last known position.
 */
package location

import android.content.Context
import android.location.LocationManager
import java.io.Serializable

data class LocationPoint(val latitude: Double, val longitude: Double) : Serializable

object LocationUtils {

    /**
     * Exactly (0.0, 0.0) counts as an unset point.
     */
    fun isEmpty(point: LocationPoint) = point.latitude == 0.0 && point.longitude == 0.0
}

fun Context.lastKnownLocation(): LocationPoint? {
    val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // GPS is tried first and network is the fallback. A missing location permission throws
    // SecurityException, which yields null.
    val location = try {
        manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    } catch (e: SecurityException) {
        null
    }
    return location?.let { LocationPoint(it.latitude, it.longitude) }
}
