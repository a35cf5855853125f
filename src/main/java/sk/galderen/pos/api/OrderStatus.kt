/*
 * Seven serializable order states, the values an OrderResponse status field can hold.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
enum class OrderStatus {
    PENDING, CONFIRMED, PREPARING, READY, COMPLETED, CANCELLED, REFUNDED
}
