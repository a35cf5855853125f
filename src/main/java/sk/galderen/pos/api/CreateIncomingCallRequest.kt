/*
 * Serializable incoming-call body whose status defaults to RINGING and whose device id may be
 * absent.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateIncomingCallRequest(
    val phone: String,
    val status: IncomingCallStatus = IncomingCallStatus.RINGING,
    val deviceId: String? = null
)
