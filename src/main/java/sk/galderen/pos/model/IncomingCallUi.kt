/*
 * Holds one incoming call's id, phone, status and ringing time.
 */
package sk.galderen.pos.model

import sk.galderen.pos.api.IncomingCallStatus

data class IncomingCallUi(
    val id: String,
    val phone: String,
    val status: IncomingCallStatus,
    val ringingAt: String,
) {
    /**
     * True only for RINGING or ACTIVE status.
     */
    val isActive: Boolean
        get() = status == IncomingCallStatus.RINGING || status == IncomingCallStatus.ACTIVE
}
