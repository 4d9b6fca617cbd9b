/*
 * Computes great-circle distance and checks that a location is present and is not the zero point.
 */
package location

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object DistanceCalculator {
    /**
     * Haversine formula with a 6371 km Earth radius, so the result is in km. For example, (0,0) to
     * (0,1) gives about 111.2.
     */
    fun calculate(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val h = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lng2 - lng1) / 2).pow(2)
        return 2 * 6371 * asin(sqrt(h))
    }
}

@OptIn(ExperimentalContracts::class)
fun isValid(location: LocationPoint?): Boolean {
    // The contract lets callers treat location as non-null after a true result.
    contract { returns(true) implies (location != null) }
    return location != null && !LocationUtils.isEmpty(location)
}
