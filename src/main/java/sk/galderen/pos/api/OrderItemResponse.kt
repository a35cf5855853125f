/*
 * Describes one serialized order line, carrying prices and totals as strings.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

/**
 * Both ids default to null, so input missing either one still decodes.
 */
@Serializable
data class OrderItemResponse(
    val id: String,
    val menuItemId: String? = null,
    val productId: String? = null,
    val nameSnapshot: String,
    val unitPrice: String,
    val quantity: Int,
    val lineTotal: String
)
