package sk.galderen.pos.incoming

import kotlinx.serialization.Serializable
import sk.galderen.pos.api.IncomingCallStatus

/**
 * Riadok prichádzajúceho hovoru.
 */
@Serializable
data class IncomingCallRow(
    val id: String,
    val storeId: String,
    val phone: String,
    val status: IncomingCallStatus,
    val ringingAt: String,
    val endedAt: String? = null,
    val deviceId: String? = null,
)
