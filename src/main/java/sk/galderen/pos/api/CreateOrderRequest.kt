package sk.galderen.pos.api

import kotlinx.serialization.Serializable

/**
 * Serializable order-creation payload in which every field except items has a default, so JSON may
 * omit those fields, with type then becoming TAKEAWAY; delivery distance, fee and coordinates are
 * carried as strings.
 */
@Serializable
data class CreateOrderRequest(
    val type: OrderType = OrderType.TAKEAWAY,
    val customerId: String? = null,
    val paymentMethod: PaymentMethod? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val note: String? = null,
    val tableNumber: String? = null,
    val deliveryAddress: String? = null,
    val deliveryDistanceKm: String? = null,
    val deliveryFee: String? = null,
    val deliveryLatitude: String? = null,
    val deliveryLongitude: String? = null,
    val items: List<OrderItemRequest>
)
