/*
 * Serializable record of an incoming call to a store; if endedAt or deviceId is missing, it
 * decodes as null.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class IncomingCallResponse(
    val id: String,
    val storeId: String,
    val phone: String,
    val status: IncomingCallStatus,
    val ringingAt: String,
    val endedAt: String? = null,
    val deviceId: String? = null
)
