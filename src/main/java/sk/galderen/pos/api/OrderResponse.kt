/*
 * Serializable order summary holding identifiers, store, type, status, and a text total with its
 * currency.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderResponse(
    val id: String,
    val orderNumber: Int,
    val storeId: String,
    val type: OrderType,
    val status: OrderStatus,
    val total: String,
    val currency: String
)
