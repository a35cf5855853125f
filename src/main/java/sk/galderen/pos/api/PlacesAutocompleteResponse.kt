/*
 * Wraps the place suggestions from an autocomplete lookup as one serializable list.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class PlacesAutocompleteResponse(
    val suggestions: List<PlaceSuggestion>
)
