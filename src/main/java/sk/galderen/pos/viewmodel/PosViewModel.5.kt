package sk.galderen.pos.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sk.galderen.pos.api.ApiException
import sk.galderen.pos.auth.AuthException
import sk.galderen.pos.auth.StaffSessionManager
import sk.galderen.pos.auth.SupabaseAuthClient
import sk.galderen.pos.callbridge.CallBridgePlatform
import sk.galderen.pos.callbridge.CallLogSyncPlatform
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.incoming.IncomingCallsClient
import sk.galderen.pos.model.IncomingCallUi
import sk.galderen.pos.model.PosScreen
import sk.galderen.pos.model.PosUiState
import sk.galderen.pos.offline.OfflineOrderQueue

class PosViewModel(
    private val config: PosConfig,
    private val offlineQueue: OfflineOrderQueue,
    private val scope: CoroutineScope,
    private val sessionManager: StaffSessionManager
) {
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<PosUiState> = _state

    private fun initialState(): PosUiState {
        // Session is checked before store, so a missing session always wins over a missing store.
        val screen = when {
            !config.hasSession() -> PosScreen.Login
            config.storeId == null -> PosScreen.SelectStore
            else -> PosScreen.Pos
        }
        // A missing user email becomes an empty string, used for both the login field and the
        // shown user.
        val email = config.userEmail.orEmpty()
        return PosUiState(
            screen = screen,
            email = email,
            apiBaseUrl = config.apiBaseUrl,
            settingsApiUrl = config.apiBaseUrl,
            callBridgeEnabled = config.callBridgeEnabled,
            settingsCallBridgeEnabled = config.callBridgeEnabled,
            userEmail = email,
            offlineCount = offlineQueue.count()
        )
    }

    fun revokeCallBridgeDevice(deviceId: String) {
        // Without a selected store this returns silently, with no error shown.
        val storeId = config.storeId ?: return
        scope.launch {
            sessionManager.withOrderApi { api ->
                api.revokeCallBridgeDevice(storeId, deviceId)
            }.fold(
                onSuccess = {
                    loadCallBridgeDevices()
                },
                onFailure = { error ->
                    _state.update {
                        // If the error carries no message, errorMessage becomes null and any
                        // earlier error is cleared.
                        it.copy(
                            errorMessage = (error as? ApiException)?.message
                                ?: error.message
                        )
                    }
                }
            )
        }
    }

    fun isStaffLoggedIn(): Boolean = sessionManager.hasSession()

    fun closeSettings() {
        val screen = when {
            !config.hasSession() -> PosScreen.Login
            config.storeId == null -> PosScreen.SelectStore
            else -> PosScreen.Pos
        }
        // Unsaved settings drafts stay in state; only saveSettings writes them to config.
        _state.update { it.copy(screen = screen, errorMessage = null) }
    }

    fun updateSettingsApiUrl(value: String) {
        _state.update { it.copy(settingsApiUrl = value) }
    }

    fun updateSettingsCallBridgeEnabled(enabled: Boolean) {
        _state.update { it.copy(settingsCallBridgeEnabled = enabled) }
    }

    private suspend fun incomingCallsClientOrNull(): IncomingCallsClient? {
        // The token is ensured first so config.accessToken is read after any refresh; null means
        // callers skip incoming-call loading.
        if (!sessionManager.ensureAccessToken()) return null
        val token = config.accessToken ?: return null
        return IncomingCallsClient(
            supabaseUrl = config.supabaseUrl,
            anonKey = config.supabaseAnonKey,
            accessToken = token
        )
    }

    fun toggleIncomingCallsHistory() {
        // Loading runs only when the history is being opened, not when it closes.
        val expanded = !_state.value.incomingCallsHistoryExpanded
        _state.update { it.copy(incomingCallsHistoryExpanded = expanded) }
        if (expanded) loadIncomingCalls()
    }

    fun dismissIncomingCallsHistory() {
        _state.update { it.copy(incomingCallsHistoryExpanded = false) }
    }

    fun selectIncomingCall(call: IncomingCallUi) {
        updateCustomerPhone(call.phone)
        _state.update { it.copy(incomingCallsHistoryExpanded = false) }
    }

    fun saveSettings() {
        // Drafts are written to config before syncing the call bridge and choosing the screen,
        // because both read config.
        config.apiBaseUrl = _state.value.settingsApiUrl
        config.callBridgeEnabled = _state.value.settingsCallBridgeEnabled
        syncCallBridgeService()
        refreshSettingsInState()
        val screen = when {
            !config.hasSession() -> PosScreen.Login
            config.storeId == null -> PosScreen.SelectStore
            else -> PosScreen.Pos
        }
        _state.update {
            it.copy(
                screen = screen,
                infoMessage = "Nastavenia uložené",
            )
        }
        // Only the Pos screen loads the menu and starts incoming calls.
        if (screen == PosScreen.Pos) {
            loadMenu()
            startIncomingCallsPipeline()
        }
        if (screen == PosScreen.SelectStore) {
            loadAvailableStores(_state.value.storePickerMode)
        }
    }

    fun login() {
        // Email and password are captured now, so edits made while the coroutine runs do not
        // change this sign-in attempt.
        val current = _state.value
        scope.launch {
            _state.update { it.copy(loading = true, errorMessage = null) }
            runCatching {
                val auth = SupabaseAuthClient(config.supabaseUrl, config.supabaseAnonKey)
                // The auth client is closed even when sign-in throws, and runCatching then turns
                // that exception into the failure branch.
                try {
                    auth.signIn(current.email.trim(), current.password)
                } finally {
                    auth.close()
                }
            }.onSuccess { session ->
                config.persistSession(session)
                // The active store is restored only after the session is persisted, keyed by the
                // signed-in user's id.
                config.restoreActiveStoreForUser(session.userId)
                // The store list is reloaded for the newly signed-in user.
                _state.update {
                    it.copy(
                        loading = false,
                        infoMessage = "Prihlásený ako ${session.email}",
                        stores = emptyList(),
                        selectedStoreId = null
                    )
                }
                loadAvailableStores(_state.value.storePickerMode)
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        loading = false,
                        errorMessage = when (error) {
                            is AuthException -> error.message ?: "Prihlásenie zlyhalo"
                            else -> error.message ?: "Prihlásenie zlyhalo"
                        }
                    )
                }
            }
        }
    }

    fun logout() {
        // Background call work and the call bridge are stopped before the session is cleared.
        stopIncomingCallsPipeline()
        CallLogSyncPlatform.stop()
        CallBridgePlatform.applyEnabled(enabled = false, storeId = null)
        config.clearSession()
        _state.update {
            // State is rebuilt from defaults, keeping only the typed email, saved API URL and
            // offline count.
            PosUiState(
                screen = PosScreen.Login,
                email = it.email,
                settingsApiUrl = config.apiBaseUrl,
                offlineCount = offlineQueue.count()
            )
        }
    }
}
