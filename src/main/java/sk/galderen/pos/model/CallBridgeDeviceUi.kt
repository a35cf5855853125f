/*
 * Display data for a call bridge device, with an optional last-seen time.
 */
package sk.galderen.pos.model

data class CallBridgeDeviceUi(
    val id: String,
    val label: String,
    val tokenPrefix: String,
    val isActive: Boolean,
    val lastSeenAt: String? = null,
)
