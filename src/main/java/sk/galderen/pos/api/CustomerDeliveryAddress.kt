/*
 * Serializable delivery address whose coordinates and last-use time default to null when absent.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDeliveryAddress(
    val address: String,
    val latitude: String? = null,
    val longitude: String? = null,
    val lastUsedAt: String? = null,
)
