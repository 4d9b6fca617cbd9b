/*
 * Serializable holders for the chosen delivery type, city and address, and for price and time data
 * whose terms pair a threshold sum with a price.
 */
package delivery

import addresses.Address
import java.io.Serializable

class DeliveryOption(val type: DeliveryType, val cityId: Int, val address: Address) : Serializable {

    enum class DeliveryType { DELIVERY, SELF, SELF_CAR }
}

class PriceTime(
    val fixedPrice: Float?,
    val minTime: Int?,
    val maxTime: Int?,
    val displayTime: String?,
    val terms: List<Term>?
) : Serializable {

    class Term(val fromSum: Float, val price: Float) : Serializable
}
