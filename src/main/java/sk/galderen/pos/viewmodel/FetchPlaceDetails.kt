/*
 * Fetches details for a chosen place suggestion, sending only its placeId along with the store id.
 */
package sk.galderen.pos.viewmodel

import sk.galderen.pos.api.OrderApiClient
import sk.galderen.pos.api.PlaceDetailsResponse
import sk.galderen.pos.api.PlaceSuggestion

suspend fun OrderApiClient.fetchPlaceDetails(storeId: String, suggestion: PlaceSuggestion): PlaceDetailsResponse = getPlaceDetails(storeId, suggestion.placeId)
