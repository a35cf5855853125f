/*
 * Pairs a place id with a label for kotlinx serialization.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaceSuggestion(val placeId: String, val label: String)
