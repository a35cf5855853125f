/*
 * Holds a delivery address text with optional coordinates and place id.
 */
package sk.galderen.pos.model

data class DeliveryAddressUi(
    val address: String,
    val latitude: String? = null,
    val longitude: String? = null,
    val placeId: String? = null,
)
