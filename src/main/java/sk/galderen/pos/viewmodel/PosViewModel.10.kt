package sk.galderen.pos.viewmodel

import android.app.Application
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sk.galderen.pos.auth.StaffSessionManager
import sk.galderen.pos.callbridge.CallBridgeBindings
import sk.galderen.pos.callbridge.CallBridgePlatform
import sk.galderen.pos.callbridge.CallLogSyncPlatform
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.incoming.IncomingCallsClient
import sk.galderen.pos.model.IncomingCallUi
import sk.galderen.pos.model.PosUiState

class PosViewModel(app: Application) {
    private val appContext = app.applicationContext?.applicationContext ?: app
    private val config = PosConfig(appContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val sessionManager = StaffSessionManager(appContext, config)
    private val _state = MutableStateFlow(PosUiState())

    private var incomingCallsPollJob: Job? = null
    private val incomingCallsLoadMutex = Mutex()

    private fun loadIncomingCalls() {
        val storeId = config.storeId ?: return
        if (!config.hasSession()) return
        // Loads run in scope, not in the poll job, so stopping polling does not cancel a load
        // already launched.
        scope.launch {
            // The poll loop launches a new load every 2 s without waiting for it, so this lock
            // makes slow loads queue one after another instead of overlapping.
            incomingCallsLoadMutex.withLock {
                if (!sessionManager.ensureAccessToken()) return@withLock
                val token = config.accessToken ?: return@withLock
                var client = IncomingCallsClient(config.supabaseUrl, config.supabaseAnonKey, token)
                try {
                    var list = client.listCalls(storeId, 8)
                    // A null list counts as a failed call. The token is refreshed once and the
                    // call retried once with a new client.
                    if (list == null) {
                        client.close()
                        if (sessionManager.refreshAccessToken()) {
                            val retryToken = config.accessToken
                            if (retryToken != null) {
                                client = IncomingCallsClient(config.supabaseUrl, config.supabaseAnonKey, retryToken)
                                list = client.listCalls(storeId, 8)
                            }
                        }
                    }
                    // If both attempts return null, the previously shown list is kept.
                    if (list != null) {
                        _state.update { s ->
                            s.copy(
                                incomingCalls = list.map { row ->
                                    IncomingCallUi(row.id, row.phone, row.status, row.ringingAt)
                                },
                            )
                        }
                    }
                } finally {
                    client.close()
                }
            }
        }
    }

    private fun syncCallBridgeService() {
        // The bridge runs only when enabled, with a session and a non-blank store; otherwise log
        // sync and bridge are both switched off.
        val active = config.callBridgeEnabled && config.hasSession() && !config.storeId.isNullOrBlank()
        if (!active) {
            CallLogSyncPlatform.stop()
            CallBridgePlatform.applyEnabled(false, null)
            return
        }
        // Pred zapnutím call bridge over platnosť tokenu; chyby sa zachytia.
        scope.launch {
            runCatching {
                if (!sessionManager.ensureAccessToken()) {
                    CallLogSyncPlatform.stop()
                    CallBridgePlatform.applyEnabled(false, null)
                    return@runCatching
                }
                CallBridgePlatform.applyEnabled(
                    enabled = true,
                    initial = CallBridgeBindings(
                        apiBaseUrl = config.apiBaseUrl,
                        storeId = config.storeId.orEmpty(),
                        bearerToken = { this@PosViewModel.config.accessToken ?: "" },
                        onBridgeRequest = { sessionManager.ensureAccessToken() },
                        deviceId = config.deviceId,
                    ),
                )
                startCallLogSync()
            }
        }
    }

    // Načítava prichádzajúce hovory každé 2 s, kým je korutina aktívna.
    private fun startIncomingCallsPolling() {
        // Cancelling first keeps at most one polling loop running.
        incomingCallsPollJob?.cancel()
        if (!config.hasSession() || config.storeId.isNullOrBlank()) return
        incomingCallsPollJob = scope.launch {
            while (isActive) {
                loadIncomingCalls()
                // The 2 s interval counts from each launch, not from when the previous load
                // finished.
                delay(2_000)
            }
        }
    }

    private fun stopIncomingCallsPolling() {
        incomingCallsPollJob?.cancel()
        incomingCallsPollJob = null
    }
}
