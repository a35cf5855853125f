/*
 * Carries a place's id, address and coordinates, all as strings, for kotlinx serialization.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

/**
 * Distance and delivery fee are optional and become null when absent.
 */
@Serializable
data class PlaceDetailsResponse(
    val placeId: String,
    val formattedAddress: String,
    val latitude: String,
    val longitude: String,
    val distanceKm: String? = null,
    val deliveryFee: String? = null,
)
