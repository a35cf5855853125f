/*
 * Serializable reply pairing the created device's details with an accompanying token string.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateCallBridgeDeviceResponse(
    val device: CallBridgeDeviceResponse,
    val token: String
)
