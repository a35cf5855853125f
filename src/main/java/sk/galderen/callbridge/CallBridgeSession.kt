package sk.galderen.callbridge

/**
 * What a started bridge posts with: the API, the store and this terminal's id.
 */
data class CallBridgeSession(
    val apiBaseUrl: String,
    val storeId: String,
    val accessToken: String,
    val deviceId: String,
)
