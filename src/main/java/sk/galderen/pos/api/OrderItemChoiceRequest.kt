/*
 * Serializable item choice: ids default to null; groupLabel and nameSnapshot are required.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderItemChoiceRequest(
    val groupId: String? = null,
    val productId: String? = null,
    val menuItemId: String? = null,
    val groupLabel: String,
    val nameSnapshot: String
)
