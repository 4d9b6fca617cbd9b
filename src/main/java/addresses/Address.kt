/*
 * Models addresses as a closed Serializable hierarchy: a Department with an id, and user addresses
 * that are either a free Delivery point or a Chip wrapping a saved UserAddress. Every variant
 * exposes title, subtitle and location, so callers can show or place any address without checking
 * its kind.
 */
package addresses

import delivery.PriceTime
import java.io.Serializable
import location.LocationPoint

sealed class Address : Serializable {
    abstract val title: String?
    abstract val subtitle: String?
    abstract val location: LocationPoint

    class Department(
        val id: Int,
        override val title: String?,
        override val subtitle: String?,
        override val location: LocationPoint
    ) : Address()

    sealed class User : Address() {

        class Delivery(
            override val title: String?,
            override val subtitle: String?,
            override val location: LocationPoint,
            val priceTime: PriceTime?
        ) : User()

        data class Chip(val id: Int, val userAddress: UserAddress, val priceTime: PriceTime?) : User() {
            override val title get() = userAddress.shortAddress
            override val subtitle: String? get() = null
            /**
             * Built anew from the stored latitude and longitude on each read; a chip's subtitle is
             * always null.
             */
            override val location get() = LocationPoint(userAddress.latitude, userAddress.longitude)
        }
    }

    class UserAddress(val id: Int, val shortAddress: String, val latitude: Double, val longitude: Double) : Serializable
}
