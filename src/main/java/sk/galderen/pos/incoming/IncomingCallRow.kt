package sk.galderen.pos.incoming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import sk.galderen.pos.api.IncomingCallStatus

/**
 * Riadok prichádzajúceho hovoru.
 */
@Serializable
data class IncomingCallRow(
    @SerialName("id") val id: String,
    @SerialName("storeId") val storeId: String,
    val phone: String,
    val status: IncomingCallStatus,
    @SerialName("ringingAt") val ringingAt: String,
    @SerialName("endedAt") val endedAt: String? = null,
    @SerialName("deviceId") val deviceId: String? = null,
)
