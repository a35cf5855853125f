/*
 * Serializable request body that carries only a label for creating a call-bridge device.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateCallBridgeDeviceRequest(
    val label: String
)
