package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
enum class IncomingCallStatus {
    /**
     * Decoding fails for any status string not listed here, matched exactly.
     */
    RINGING, ACTIVE, MISSED, ENDED
}
