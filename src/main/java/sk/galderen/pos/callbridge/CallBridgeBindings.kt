/*
 * Carries the API address, store, device and token callbacks that enable the call bridge.
 */
package sk.galderen.pos.callbridge

internal data class CallBridgeBindings(
    val apiBaseUrl: String,
    val storeId: String,
    val accessTokenProvider: () -> String,
    val refreshAccessToken: suspend () -> Boolean,
    val deviceId: String,
)
