package entities

import delivery.DeliveryOption
import delivery.PriceTime

/** The cart as the server computed it; [isUpdating] while a change is on its way. */
data class Cart(
    val items: List<CartItem>,
    val itemCount: Int,
    val totalAmount: Float,
    val minimumAmount: Float,
    val deliveryType: DeliveryOption.DeliveryType,
    val isUpdating: Boolean = false,
    val priceTime: PriceTime? = null
)

data class CartItem(val productId: Int, val name: String, val count: Int, val price: Float, val modifiers: List<Int>?)
