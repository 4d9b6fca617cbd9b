/*
 * Cart data whose only mutable property is deliveryDate, plus the cart's line items.
 */
package entities

import delivery.DeliveryOption
import delivery.PriceTime
import java.util.Date
import model.CompensationItem

/**
 * Defaults may refer to earlier parameters, so a Cart given only totalAmount 500 gets
 * purchasedAmount 500, orderSum 500.0 and total 500. deliveryDate is part of equals and hashCode,
 * so changing it alters both.
 */
data class Cart(
    val items: List<CartItem>,
    val itemCount: Int,
    val totalAmount: Float,
    val minimumAmount: Float,
    val deliveryType: DeliveryOption.DeliveryType,
    val isUpdating: Boolean = false,
    val priceTime: PriceTime? = null,
    val purchasedAmount: Float = totalAmount,
    val discount: Float = 0f,
    val bonusesGained: Int = 0,
    val bonusesLost: Int = 0,
    val deliveryCost: Double? = null,
    val freeDeliveryThreshold: Double? = null,
    val orderSum: Double = purchasedAmount.toDouble(),
    val total: Float = totalAmount,
    val compensations: List<CompensationItem> = emptyList(),
    var deliveryDate: Date? = null,
    val nearestDate: Date? = null,
    val displayTimeZone: String? = null,
    val selfCarInfo: String? = null
)

data class CartItem(val productId: Int, val name: String, val count: Int, val price: Float, val modifiers: List<Int>?)
