/*
 * Serializable payload with a new order status and an optional paid flag, which defaults to null
 * rather than false when the caller leaves it out.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateOrderStatusRequest(
    val status: OrderStatus,
    val markPaid: Boolean? = null
)
