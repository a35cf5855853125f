package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
enum class OrderStatus {
    /**
     * These constants serialize by name, so renaming one changes the JSON sent.
     */
    PENDING, CONFIRMED, PREPARING, READY, COMPLETED, CANCELLED, REFUNDED
}
