/*
 * Serializable payload that carries only the new status of an incoming call.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateIncomingCallRequest(
    val status: IncomingCallStatus
)
