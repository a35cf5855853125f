/*
 * Serializable wrapper that holds a list of call bridge device responses.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CallBridgeDeviceListResponse(
    val devices: List<CallBridgeDeviceResponse>,
)
