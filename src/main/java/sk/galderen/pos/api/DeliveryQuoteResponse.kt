/*
 * Serializable delivery quote with distance and fee as required strings that are not parsed here.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryQuoteResponse(
    val distanceKm: String,
    val deliveryFee: String
)
