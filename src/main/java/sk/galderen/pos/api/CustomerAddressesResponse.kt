/*
 * Serializable wrapper that carries a list of delivery addresses in its addresses field.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CustomerAddressesResponse(
    val addresses: List<CustomerDeliveryAddress>,
)
