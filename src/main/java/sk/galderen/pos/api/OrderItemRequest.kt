/*
 * Serializable order line: only menuItemId is required; quantity defaults to 1, choices to empty.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderItemRequest(
    val menuItemId: String,
    val quantity: Int = 1,
    val note: String? = null,
    val choices: List<OrderItemChoiceRequest> = emptyList()
)
