/*
 * Serializable lookup result where type and phone are required, id and name default to null, and
 * balance defaults to zero.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CustomerLookupResult(
    val type: CustomerLookupType,
    val id: String? = null,
    val fullName: String? = null,
    val phone: String,
    val loyaltyBalance: Int = 0
)
