package location

import android.content.Context
import android.location.LocationManager
import java.io.Serializable

/** A place on the map. */
data class LocationPoint(val latitude: Double, val longitude: Double) : Serializable

object LocationUtils {

    /** (0, 0) stands for "no location". */
    fun isEmpty(point: LocationPoint) = point.latitude == 0.0 && point.longitude == 0.0
}

/** The device's last known position (GPS, else the network's), or null when unknown or not permitted. */
fun Context.lastKnownLocation(): LocationPoint? {
    val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location = try {
        manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    } catch (e: SecurityException) {
        null
    }
    return location?.let { LocationPoint(it.latitude, it.longitude) }
}
