package addresses

import delivery.PriceTime
import java.io.Serializable
import location.LocationPoint

/** A place to get the order: a restaurant for pickup, or the user's delivery address. */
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

        /** An address found on the map or by search. */
        class Delivery(
            override val title: String?,
            override val subtitle: String?,
            override val location: LocationPoint,
            val priceTime: PriceTime?
        ) : User()

        /** One of the user's saved addresses. */
        data class Chip(val id: Int, val userAddress: UserAddress, val priceTime: PriceTime?) : User() {
            override val title get() = userAddress.shortAddress
            override val subtitle: String? get() = null
            override val location get() = LocationPoint(userAddress.latitude, userAddress.longitude)
        }
    }

    /** A saved address of the user, as the server keeps it. */
    class UserAddress(val id: Int, val shortAddress: String, val latitude: Double, val longitude: Double) : Serializable
}
