package sk.galderen.pos.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sk.galderen.pos.api.ApiException
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.api.PaymentMethod
import sk.galderen.pos.auth.StaffSessionManager
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.CallBridgeDeviceUi
import sk.galderen.pos.model.NewCallBridgeTokenDialog
import sk.galderen.pos.model.PosScreen
import sk.galderen.pos.model.PosUiState

class PosViewModel(
    private val config: PosConfig,
    private val scope: CoroutineScope,
    private val sessionManager: StaffSessionManager,
) {
    private var phoneAddressesJob: Job? = null

    private val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    private fun schedulePhoneAddressReload() {
        // Cancel before the early returns, so a pending reload for an earlier number is dropped
        // even when the new input no longer qualifies (not delivery, or under 9 characters).
        phoneAddressesJob?.cancel()
        if (_state.value.orderType != OrderType.DELIVERY) return
        val phone = _state.value.customerPhone.trim()
        if (phone.length < 9) return
        phoneAddressesJob = scope.launch {
            // Debounce typing before reloading the customer's addresses.
            delay(400)
            loadCustomerAddresses(phone = phone)
        }
    }

    private fun maybePrefillCustomerAddress() {
        val first = _state.value.customerAddresses.firstOrNull() ?: return
        if (_state.value.orderType != OrderType.DELIVERY) return
        // Only fills an empty address, so it never overrides the operator's choice. Fee and zone
        // are cleared so a stale fee isn't shown while the refresh runs.
        if (_state.value.deliveryAddress != null) return
        _state.update {
            it.copy(
                deliveryAddress = first,
                deliveryFee = null,
                deliveryFeeError = null,
                deliveryZone = null,
            )
        }
        refreshDeliveryFeeForAddress(first)
    }

    fun setPaymentMethod(method: PaymentMethod) {
        _state.update { it.copy(selectedPaymentMethod = method) }
    }

    fun selectCategory(categoryId: String) {
        _state.update { it.copy(selectedCategoryId = categoryId) }
    }

    fun openSettings() {
        refreshSettingsInState()
        _state.update { it.copy(screen = PosScreen.Settings, errorMessage = null) }
        loadCallBridgeDevices()
    }

    fun loadCallBridgeDevices() {
        val storeId = config.storeId ?: return
        // Without a store or session nothing is requested and the loading flag is left unchanged.
        if (!config.hasSession) return
        scope.launch {
            _state.update { it.copy(isCallBridgeDevicesLoading = true) }
            sessionManager.withOrderApi { requestCallBridgeDevices(storeId) }
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            callBridgeDevices = response.devices.map { device ->
                                CallBridgeDeviceUi(
                                    id = device.id,
                                    label = device.label,
                                    tokenPrefix = device.tokenPrefix,
                                    isActive = device.isActive,
                                    lastSeenAt = device.lastSeenAt,
                                )
                            },
                            isCallBridgeDevicesLoading = false,
                        )
                    }
                }
                .onFailure {
                    // On failure only the loading flag is cleared; the previous device list stays
                    // and no error message is set.
                    _state.update { it.copy(isCallBridgeDevicesLoading = false) }
                }
        }
    }

    fun openNewCallBridgeTokenDialog() {
        _state.update { it.copy(newCallBridgeTokenDialog = NewCallBridgeTokenDialog()) }
    }

    fun updateNewCallBridgeTokenLabel(value: String) {
        // While the dialog is closed this stays null, so typing cannot reopen it.
        _state.update { it.copy(newCallBridgeTokenDialog = it.newCallBridgeTokenDialog?.copy(label = value)) }
    }

    fun dismissNewCallBridgeTokenDialog() {
        _state.update { it.copy(newCallBridgeTokenDialog = null) }
    }

    fun createCallBridgeDeviceToken() {
        val storeId = config.storeId ?: return
        // A closed dialog or a blank label sends no request.
        val label = _state.value.newCallBridgeTokenDialog?.label?.trim().orEmpty()
        if (label.isBlank()) return
        scope.launch {
            sessionManager.withOrderApi { requestCreateCallBridgeDevice(storeId, label) }
                .onSuccess { response ->
                    _state.update {
                        // The dialog stays open, now holding the returned token so it can be
                        // shown; the list reload then includes the new device.
                        it.copy(
                            newCallBridgeTokenDialog = NewCallBridgeTokenDialog(
                                label = label,
                                token = response.token,
                            ),
                        )
                    }
                    loadCallBridgeDevices()
                }
                .onFailure { error ->
                    val message = (error as? ApiException)?.message ?: error.message
                    _state.update { it.copy(errorMessage = message) }
                }
        }
    }

}
