/*
 * Switches the call bridge on or off. Disabling blanks the shared auth callbacks and stops the
 * controller. Enabling needs bindings, phone permissions and a non-blank token; it then installs
 * the callbacks and restarts the controller with a new session. Permission requests and the grant
 * callback go through PosActivityHolder.
 */
package sk.galderen.pos.callbridge

import sk.galderen.callbridge.CallBridgeAuthHolder
import sk.galderen.callbridge.CallBridgeController
import sk.galderen.callbridge.CallBridgeSession
import sk.galderen.pos.PosAppContextHolder

internal object CallBridgePlatform {
    val isSupported: Boolean
        get() = true

    fun applyEnabled(enabled: Boolean, bindings: CallBridgeBindings?) {
        // Without an app context nothing changes, not even when disabling.
        val context = PosAppContextHolder.context ?: return

        if (!enabled) {
            CallBridgeAuthHolder.staffAccessTokenProvider = { "" }
            CallBridgeAuthHolder.refreshAccessToken = { false }
            CallBridgeController.stop(context)
            return
        }

        val value = bindings ?: return
        if (!CallBridgeController.hasPermissions(context)) {
            PosActivityHolder.requestPermissions?.invoke()
            return
        }

        // Only this check uses the trimmed value; the session gets the provider's untrimmed token,
        // so " abc " passes and is sent as " abc ".
        val token = value.accessTokenProvider().trim()
        if (token.isBlank()) {
            return
        }

        CallBridgeAuthHolder.staffAccessTokenProvider = value.accessTokenProvider
        CallBridgeAuthHolder.refreshAccessToken = value.refreshAccessToken
        CallBridgeController.stop(context)
        CallBridgeController.start(
            context,
            CallBridgeSession(
                apiBaseUrl = value.apiBaseUrl,
                storeId = value.storeId,
                accessToken = value.accessTokenProvider(),
                deviceId = value.deviceId,
            ),
        )
    }

    fun setOnPermissionsGranted(callback: (() -> Unit)?) {
        PosActivityHolder.onPermissionsGranted = callback
    }
}
