package sk.galderen.pos.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import sk.galderen.pos.api.CustomerLookupResult
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.auth.StaffSessionManager
import sk.galderen.pos.callbridge.CallBridgePlatform
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.PosScreen
import sk.galderen.pos.model.PosUiState
import sk.galderen.pos.model.StorePickerMode
import sk.galderen.pos.offline.OfflineOrderQueue

class PosViewModel(
    private val config: PosConfig,
    private val offlineQueue: OfflineOrderQueue,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val sessionManager = StaffSessionManager(config)
    private var customerLookupJob: Job? = null
    private var phoneAddressesJob: Job? = null
    private var customerAddressesJob: Job? = null
    private var incomingCallsPollJob: Job? = null
    private var incomingCallsRealtimeJob: Job? = null
    private val incomingCallsLoadMutex = Mutex()
    private var addressSearchJob: Job? = null
    private var deliveryFeeJob: Job? = null

    internal val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    init {
        refreshSettingsInState()
        // The active store must be restored before the initial screen is chosen, because that
        // choice depends on storeId.
        config.userId?.let { config.restoreActiveStoreForUser(it) }
        val initialScreen = when {
            !config.hasSession() -> PosScreen.Login
            config.storeId == null -> PosScreen.SelectStore
            else -> PosScreen.Pos
        }
        _state.update {
            it.copy(
                screen = initialScreen,
                storePickerMode = if (config.storeId == null) StorePickerMode.Initial else it.storePickerMode,
                offlineQueuedCount = offlineQueue.count(),
                isCallBridgeSupported = CallBridgePlatform.isSupported(),
            )
        }
        if (config.hasSession()) {
            scope.launch {
                // The access token is refreshed before any store or menu request; its result is
                // not checked here.
                sessionManager.ensureAccessToken()
                val storeId = config.storeId
                if (storeId == null) {
                    loadAvailableStores()
                } else {
                    loadMenu()
                    flushOfflineQueue(showSuccess = false)
                    startIncomingCallsPipeline()
                    if (config.callBridgeEnabled) {
                        syncCallBridgeService()
                    }
                }
            }
        }
        // Once call permissions are granted, the call bridge service is synced again.
        CallBridgePlatform.setOnPermissionsGranted {
            syncCallBridgeService()
        }
    }

    fun updateEmail(value: String) = _state.update { it.copy(email = value, error = null) }
    fun updatePassword(value: String) = _state.update { it.copy(password = value, error = null) }

    fun updateCustomerName(value: String) =
        _state.update { it.copy(customerName = value) }

    /**
     * A new phone number no longer matches the chosen customer, so the customer id, loyalty
     * balance and that customer's addresses are cleared.
     */
    fun updateCustomerPhone(value: String) {
        _state.update {
            it.copy(
                customerPhone = value,
                selectedCustomerId = null,
                loyaltyPointsBalance = null,
                phoneCustomerAddresses = emptyList(),
                isPhoneAddressesLoading = false,
            )
                .let { s ->
                    if (s.orderType == OrderType.DELIVERY) {
                        s.copy(selectedAddressId = null)
                    } else {
                        s
                    }
                }
        }
        // Each keystroke cancels the pending lookup and restarts the 300 ms debounce, so an older
        // response cannot overwrite newer results.
        customerLookupJob?.cancel()
        val query = value.trim()
        // Fewer than 3 trimmed characters clears results; " 09 " trims to "09", length 2, so no
        // lookup runs.
        if (query.length < 3) {
            _state.update {
                it.copy(customerSearchResults = emptyList(), isCustomerSearchLoading = false)
            }
            return
        }
        // Without an active store no lookup runs and no address reload is scheduled.
        val storeId = config.storeId ?: return
        _state.update { it.copy(customerSearchResults = emptyList(), isCustomerSearchLoading = true) }
        customerLookupJob = scope.launch {
            // Debounce lookups while the phone number is being typed.
            delay(300)
            // If no token is available, the loading flag is cleared so the search spinner does not
            // stay on.
            if (!sessionManager.ensureAccessToken()) {
                _state.update { it.copy(isCustomerSearchLoading = false) }
                return@launch
            }
            sessionManager
                .withOrderApi { it.lookupCustomers(storeId = storeId, phone = query) }
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            customerSearchResults = response.results,
                            isCustomerSearchLoading = false,
                        )
                    }
                }
                .onFailure {
                    // A failed lookup shows an empty result list and no error.
                    _state.update {
                        it.copy(
                            customerSearchResults = emptyList(),
                            isCustomerSearchLoading = false,
                        )
                    }
                }
        }
        // The address reload is only reached when a lookup was started.
        schedulePhoneAddressReload()
    }

    fun selectCustomer(result: CustomerLookupResult) {
        _state.update {
            it.copy(
                customerPhone = result.phone,
                customerName = result.fullName?.takeIf { name -> name.isNotBlank() }
                    ?: it.customerName,
                selectedCustomerId = result.id,
                customerSearchResults = emptyList(),
                loyaltyPointsBalance = result.loyaltyBalance,
                phoneCustomerAddresses = emptyList(),
                isPhoneAddressesLoading = false,
            )
        }
        loadCustomerAddresses(result.id, result.phone)
    }

    fun clearSelectedCustomer() {
        _state.update {
            it.copy(
                selectedCustomerId = null,
                customerSearchResults = emptyList(),
                loyaltyPointsBalance = null,
                phoneCustomerAddresses = emptyList(),
                isPhoneAddressesLoading = false,
            )
                .let { s ->
                    if (s.orderType == OrderType.DELIVERY) {
                        s.copy(selectedAddressId = null)
                    } else {
                        s
                    }
                }
        }
    }

}
