package sk.galderen.pos.viewmodel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import sk.galderen.pos.api.ApiException
import sk.galderen.pos.api.IncomingCallStatus
import sk.galderen.pos.api.OrderApiClient
import sk.galderen.pos.callbridge.CallBridgePlatform
import sk.galderen.pos.callbridge.CallLogSyncPlatform
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.CartLine
import sk.galderen.pos.model.PosScreen
import sk.galderen.pos.model.PosUiState
import sk.galderen.pos.offline.OfflineOrderQueue

class PosViewModel(
    private val config: PosConfig,
    private val offlineQueue: OfflineOrderQueue,
    private val scope: CoroutineScope,
    internal val _state: MutableStateFlow<PosUiState>,
) {

    private data class OrderFormSnapshot(
        val cart: List<CartLine>,
        val customerName: String,
        val customerPhone: String,
        val selectedCustomerId: String?,
        val selectedCustomerBalance: Int?,
        val tableNumber: String,
        val note: String,
    )

    private fun createApiClient(): OrderApiClient =
        OrderApiClient(baseUrl = config.apiBaseUrl, accessToken = config.accessToken)

    private fun startCallLogSync() {
        if (!CallBridgePlatform.isSupported()) return
        /**
         * With no store ID or an unsupported platform, no sync is started at all.
         */
        val storeId = config.storeId ?: return
        CallLogSyncPlatform.start(
            scope = scope,
            onCreate = { phone, status ->
                val client = incomingCallsClientOrNull() ?: return@start null
                try {
                    client.createCall(
                        storeId = storeId,
                        callerPhone = phone,
                        status = parseIncomingCallStatus(status),
                        deviceId = config.deviceId,
                    )
                } finally {
                    // A fresh client is made per callback and closed even if the request throws.
                    client.close()
                }
            },
            onPatch = { callId, status ->
                val client = incomingCallsClientOrNull() ?: return@start false
                try {
                    client.updateCall(callId, parseIncomingCallStatus(status))
                } finally {
                    client.close()
                }
            },
            onChanged = { loadIncomingCalls() },
        )
    }

    /**
     * Matching ignores case, and any unknown or empty value becomes RINGING.
     */
    private fun parseIncomingCallStatus(raw: String) =
        when (raw.uppercase()) {
            "MISSED" -> IncomingCallStatus.MISSED
            "ENDED" -> IncomingCallStatus.ENDED
            "ACTIVE" -> IncomingCallStatus.ACTIVE
            else -> IncomingCallStatus.RINGING
        }

    private fun handleSessionExpired() {
        stopIncomingCallsPipeline()
        CallLogSyncPlatform.stop()
        CallBridgePlatform.applyEnabled(false, null)
        // Read before clearSession() so the e-mail is captured first. A null or blank config
        // e-mail falls back to the one on screen.
        val email = (config.staffEmail ?: "").ifBlank { _state.value.email }
        config.clearSession()
        // Replace the whole state with a fresh login screen; only the e-mail, API URL and offline count carry over.
        _state.update {
            PosUiState(
                screen = PosScreen.Login,
                errorMessage = "Zadajte heslo — stačí raz za smenu",
                email = email,
                apiBaseUrl = config.apiBaseUrl,
                pendingOfflineCount = offlineQueue.count(),
            )
        }
    }

    /**
     * Precedence matters: `&&` binds tighter than `||`, so only the "connect" check on the error's
     * own message requires an ApiException. "timeout", "unresolved" and "network" match any
     * throwable, and the cause's message is matched for "connect" case-insensitively.
     */
    private fun isNetworkError(error: Throwable): Boolean {
        val message = (error.message ?: "").lowercase()
        return error is ApiException && message.contains("connect") ||
            message.contains("timeout") ||
            message.contains("unresolved") ||
            message.contains("network") ||
            (error.cause?.message ?: "").contains("connect", ignoreCase = true)
    }

    /**
     * A null error or a null message yields false.
     */
    private fun isAuthError(error: Throwable?): Boolean {
        val text = error?.message ?: ""
        return text.contains("jwt", ignoreCase = true) ||
            text.contains("unauthorized", ignoreCase = true) ||
            text.contains("authentication", ignoreCase = true) ||
            text.contains("prihlás", ignoreCase = true)
    }

    /**
     * Only the throwable itself and its direct cause are type-checked. Deeper wrapped
     * cancellations are caught only by the message text. On the JVM the coroutine
     * CancellationException is this same java.util.concurrent type.
     */
    internal fun Throwable.shouldIgnoreAsCancellation(): Boolean {
        if (this is CancellationException) return true
        if (cause is CancellationException) return true
        val message = message ?: ""
        return message.contains("coroutine was cancelled", ignoreCase = true) ||
            message.contains("StandaloneCoroutine", ignoreCase = true)
    }
}
