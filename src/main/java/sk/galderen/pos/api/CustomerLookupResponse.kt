/*
 * Serializable wrapper that carries the list of customer lookup matches in results.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CustomerLookupResponse(
    val results: List<CustomerLookupResult>,
)
