package sk.galderen.callbridge

/**
 * Staff credentials for the running bridge; CallBridgePlatform sets and resets them.
 */
object CallBridgeAuthHolder {
    var staffAccessTokenProvider: () -> String = { "" }
    var refreshAccessToken: suspend () -> Boolean = { false }
}
