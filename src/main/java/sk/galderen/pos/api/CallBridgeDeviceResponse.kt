package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class CallBridgeDeviceResponse(
    val id: String,
    val storeId: String,
    val label: String,
    val tokenPrefix: String,
    val isActive: Boolean,
    val lastSeenAt: String? = null,
    val createdAt: String
)
