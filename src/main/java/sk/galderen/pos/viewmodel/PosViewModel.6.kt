package sk.galderen.pos.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sk.galderen.pos.auth.StaffSessionManager
import sk.galderen.pos.auth.StaffStoreClient
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.ChangeStoreDialogState
import sk.galderen.pos.model.PosScreen
import sk.galderen.pos.model.PosUiState
import sk.galderen.pos.model.StoreOption
import sk.galderen.pos.model.StorePickerMode

class PosViewModel(
    private val config: PosConfig,
    private val scope: CoroutineScope,
) {
    val sessionManager = StaffSessionManager(config)

    private val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state

    fun loadAvailableStores(mode: StorePickerMode) {
        val userId = config.userId
        // Without a session or user id nothing is fetched. The user is sent back to Login.
        if (!sessionManager.hasSession() || userId == null) {
            _state.update {
                it.copy(
                    screen = PosScreen.Login,
                    error = "Najprv sa prihláste",
                )
            }
            return
        }
        scope.launch {
            if (!sessionManager.ensureAccessToken()) {
                handleSessionExpired()
                return@launch
            }
            // The token is read only after ensureAccessToken succeeds, so the client gets the
            // token as it stands after that check.
            val accessToken = config.accessToken
            if (accessToken == null) {
                handleSessionExpired()
                return@launch
            }
            _state.update {
                it.copy(
                    screen = PosScreen.SelectStore,
                    isOpeningStore = true,
                    error = null,
                    storePickerMode = mode,
                )
            }
            val storeClient = StaffStoreClient(
                baseUrl = config.supabaseUrl,
                anonKey = config.supabaseAnonKey,
                accessToken = accessToken,
                userId = userId,
            )
            // The client is closed in both branches because it is used for this single request.
            runCatching { storeClient.listAccessibleStores() }
                .onSuccess { stores ->
                    storeClient.close()
                    // Screen stays SelectStore and the list is emptied, so no stale store can be
                    // picked.
                    if (stores.isEmpty()) {
                        _state.update {
                            it.copy(
                                isOpeningStore = false,
                                error = "Nemáte prístup k žiadnej predajni",
                                availableStores = emptyList(),
                            )
                        }
                        return@onSuccess
                    }
                    val storeIdToSelect = config.getSavedStoreId(userId)
                    val selectedStore = storeIdToSelect?.let { id -> stores.find { it.id == id } }
                    when {
                        // A saved store is applied without showing the picker only in Initial
                        // mode. Change mode always falls through to the picker, even when a valid
                        // saved store exists.
                        storeIdToSelect != null && selectedStore != null && mode == StorePickerMode.Initial -> {
                            applySelectedStore(selectedStore.id, stores, skipMenuLoad = false)
                        }
                        // Clearing the saved id means the next Initial load shows the picker
                        // instead of retrying the missing store.
                        storeIdToSelect != null && selectedStore == null && mode == StorePickerMode.Initial -> {
                            // The saved store is no longer among the accessible ones.
                            config.clearSavedStoreForUser(userId)
                            _state.update {
                                it.copy(
                                    isOpeningStore = false,
                                    error = null,
                                    availableStores = stores,
                                    storePickerMode = mode,
                                )
                            }
                        }
                        else -> {
                            _state.update {
                                it.copy(
                                    isOpeningStore = false,
                                    error = null,
                                    availableStores = stores,
                                    storePickerMode = mode,
                                )
                            }
                        }
                    }
                }
                .onFailure { e ->
                    storeClient.close()
                    _state.update {
                        it.copy(
                            isOpeningStore = false,
                            error = e.message ?: "Predajne sa nepodarilo načítať",
                        )
                    }
                }
        }
    }

    fun selectStore(storeId: String) {
        val userId = config.userId ?: return
        // Only ids from the last loaded list are accepted. An unknown id is ignored silently.
        val store = _state.value.availableStores.find { it.id == storeId } ?: return
        // The choice is saved first, so a later Initial load re-opens this store.
        config.saveStoreForUser(userId, store.id)
        applySelectedStore(store.id, _state.value.availableStores)
    }

    private fun applySelectedStore(
        storeId: String,
        stores: List<StoreOption>,
        skipMenuLoad: Boolean = false,
    ) {
        val store = stores.find { it.id == storeId }
        val storeName = store?.name.orEmpty()
        _state.update {
            it.copy(
                screen = PosScreen.Pos,
                isOpeningStore = false,
                error = null,
                successMessage = if (storeName.isNotBlank()) "Predajňa: $storeName" else it.successMessage,
                saving = false,
                menuLoadError = null,
                storeName = storeName,
                cart = emptyList(),
                availableStores = stores,
                storePickerMode = StorePickerMode.Initial,
            )
        }
        if (!skipMenuLoad) {
            loadMenu()
            flushOfflineQueue(showSuccess = false)
            startIncomingCallsPipeline()
            // Ak callbridge bol zapnutý ešte pred výberom predajne, spusti ho teraz.
            if (config.callBridgeEnabled) syncCallBridgeService()
        }
    }

    fun requestChangeStore() {
        _state.update {
            it.copy(
                changeStoreDialog = ChangeStoreDialogState(
                    storeName = it.storeName.ifBlank { "Neznáma predajňa" },
                ),
            )
        }
    }

    fun updateChangeStoreConfirmText(value: String) {
        _state.update {
            it.copy(changeStoreDialog = it.changeStoreDialog?.copy(confirmText = value))
        }
    }

    fun cancelChangeStore() {
        _state.update { it.copy(changeStoreDialog = null) }
    }

    fun confirmChangeStore() {
        val dialog = _state.value.changeStoreDialog ?: return
        // The typed text must equal the word exactly after trimming, and case matters. Otherwise
        // the dialog stays open and nothing changes.
        if (dialog.confirmText.trim() != "Zmeniť") return
        val userId = config.userId ?: return
        config.clearSavedStoreForUser(userId)
        // Store-specific data is reset before reloading, so the cart and menu of the old store
        // cannot be used while the picker is shown.
        _state.update {
            it.copy(
                saving = false,
                menuLoadError = null,
                storeName = "",
                menuCategories = emptyList(),
                selectedCategoryId = null,
                cart = emptyList(),
                changeStoreDialog = null,
            )
        }
        // Change mode keeps the just-cleared saved store from being auto-applied.
        loadAvailableStores(StorePickerMode.Change)
    }

}
