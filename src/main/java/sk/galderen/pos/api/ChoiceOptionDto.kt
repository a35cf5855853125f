/*
 * Serializable option tied to a product; menuItemId and price may be absent and then decode as
 * null.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class ChoiceOptionDto(
    val productId: String,
    val menuItemId: String? = null,
    val name: String,
    val price: String? = null,
    val isAvailable: Boolean,
)
