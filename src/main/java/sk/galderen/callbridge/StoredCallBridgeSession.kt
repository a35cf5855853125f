/*
 * Groups a saved session's API base URL, store id and optional device credentials.
 */
package sk.galderen.callbridge

data class StoredCallBridgeSession(
    val apiBaseUrl: String,
    val storeId: String,
    val deviceToken: String?,
    val deviceId: String?,
)
