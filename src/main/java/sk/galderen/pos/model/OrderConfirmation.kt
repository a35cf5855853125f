/*
 * Pairs a message with an order number that may be null.
 */
package sk.galderen.pos.model

data class OrderConfirmation(
    val orderNumber: Int?,
    val message: String,
)
