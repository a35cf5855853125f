package sk.galderen.pos.viewmodel

import sk.galderen.pos.api.OrderApiClient

// Uses the place details when a place id is known, otherwise quotes by coordinates.
suspend fun OrderApiClient.quoteDeliveryFeeForAddress(placeId: String, storeId: String, latitude: String, longitude: String): Pair<String?, String?> =
    if (placeId.isNotBlank()) {
        val details = getPlaceDetails(storeId, placeId)
        // Both branches pair distance first, then fee.
        details.distanceKm to details.deliveryFee
    } else {
        // Reached for an empty or whitespace-only place id; coordinates are passed as strings.
        val quote = quoteDeliveryFee(storeId, latitude, longitude)
        quote.distanceKm to quote.deliveryFee
    }
