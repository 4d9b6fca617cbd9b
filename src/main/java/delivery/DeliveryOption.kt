package delivery

import addresses.Address
import java.io.Serializable

/** How the user gets the order: delivered to an address or picked up at a restaurant of the city. */
class DeliveryOption(val type: DeliveryType, val cityId: Int, val address: Address) : Serializable {

    enum class DeliveryType { DELIVERY, SELF, SELF_CAR }
}

/** The delivery price and time at an address: a fixed price, free or cheaper from an order sum ([terms]). */
class PriceTime(
    val fixedPrice: Float?,
    val minTime: Int?,
    val maxTime: Int?,
    val displayTime: String?,
    val terms: List<Term>?
) : Serializable {

    class Term(val fromSum: Float, val price: Float) : Serializable
}
