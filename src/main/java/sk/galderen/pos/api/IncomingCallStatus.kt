/*
 * Serializable states an incoming call can be in, held in IncomingCallResponse.status.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
enum class IncomingCallStatus {
    RINGING, ACTIVE, MISSED, ENDED
}
