package sk.galderen.pos.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import sk.galderen.pos.api.ApiException
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.auth.StaffSessionManager
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.DeliveryAddressUi
import sk.galderen.pos.model.PosUiState

class PosViewModel(
    app: Application,
    private val config: PosConfig,
    private val orderApi: OrderApi = NoopOrderApi,
    private val staffAuthApi: StaffAuthApi = NoopStaffAuthApi,
    private val stockApi: StockApi = NoopStockApi,
    private val addressApi: AddressApi = NoopAddressApi,
    private val deliveryZonesApi: DeliveryZonesApi = NoopDeliveryZonesApi,
    private val settingsApi: SettingsApi = NoopSettingsApi,
) : AndroidViewModel(app) {

    private val scope: CoroutineScope = viewModelScope
    internal val sessionManager = StaffSessionManager(config, orderApi, staffAuthApi)

    private val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state

    private var customerAddressesJob: Job? = null
    private var deliveryFeeJob: Job? = null

    private fun refreshDeliveryFeeForAddress(address: DeliveryAddressUi) {
        // The fee applies only to delivery orders, so other order types make no request.
        if (_state.value.orderType != OrderType.DELIVERY) return
        val placeId = address.placeId?.trim().orEmpty()
        val latitude = address.latitude?.trim().orEmpty()
        val longitude = address.longitude?.trim().orEmpty()
        // A place id alone is enough, but coordinates need both halves. For example, latitude
        // "48.1" with a blank longitude and no place id makes no request.
        val canFetch = placeId.isNotBlank() || (latitude.isNotBlank() && longitude.isNotBlank())
        if (!canFetch) return
        // Only the newest fee request should run, so any earlier one is cancelled before a new one
        // starts.
        deliveryFeeJob?.cancel()
        val storeId = config.storeId ?: return
        val addressKey = address.address.trim()
        deliveryFeeJob = scope.launch {
            // Only touch the state while it still shows the address this request was started for.
            _state.update {
                // The user may have picked another address while this request was queued, so the
                // state is changed only if its trimmed address still equals addressKey.
                if (it.deliveryAddress?.address?.trim() == addressKey) {
                    it.copy(
                        deliveryDistanceKm = null,
                        deliveryFee = null,
                        isLoadingDeliveryFee = true,
                        deliveryError = null,
                    )
                } else {
                    it
                }
            }
            try {
                if (!sessionManager.ensureAccessToken()) {
                    _state.update { it.copy(isLoadingDeliveryFee = false) }
                    return@launch
                }

                val feeResult = sessionManager.withOrderApi { api ->
                    api.fetchDeliveryFee(
                        storeId = storeId,
                        placeId = placeId,
                        latitude = latitude.toDoubleOrNull(),
                        longitude = longitude.toDoubleOrNull(),
                    )
                }

                feeResult.onSuccess { (distanceKm, fee) ->
                    _state.update {
                        if (it.deliveryAddress?.address?.trim() == addressKey) {
                            it.copy(
                                deliveryDistanceKm = distanceKm,
                                deliveryFee = fee,
                                isLoadingDeliveryFee = false,
                                deliveryError = null,
                            )
                        } else {
                            it
                        }
                    }
                }

                feeResult.onFailure { error ->
                    if (shouldIgnoreAsCancellation(error)) return@onFailure
                    _state.update {
                        if (it.deliveryAddress?.address?.trim() == addressKey) {
                            it.copy(
                                deliveryError = (error as? ApiException)?.message ?: error.message ?: "Cenu don\u00e1\u0161ky sa nepodarilo vypo\u010d\u00edta\u0165",
                                deliveryDistanceKm = null,
                                deliveryFee = null,
                                isLoadingDeliveryFee = false,
                            )
                        } else {
                            it
                        }
                    }
                }
            } catch (e: CancellationException) {
                // A cancelled fee job ends without touching the state.
                return@launch
            }
        }
    }

    fun updateTableNumber(value: String) {
        _state.update { it.copy(tableNumber = value) }
    }

    fun updateNote(value: String) {
        _state.update { it.copy(note = value) }
    }

    private fun loadCustomerAddresses(customerId: String? = null, phone: String? = null) {
        customerAddressesJob?.cancel()
        val storeId = config.storeId ?: return
        // Explicit arguments win over the current state, and a blank stored phone counts as
        // absent.
        val resolvedCustomerId = customerId ?: _state.value.selectedCustomerId
        val resolvedPhone = phone ?: _state.value.customerPhone.takeIf { it.isNotBlank() }
        // With neither a customer id nor a phone there is nothing to look up, so the list is
        // cleared and no request is made.
        if (resolvedCustomerId.isNullOrBlank() && resolvedPhone.isNullOrBlank()) {
            _state.update { it.copy(customerAddresses = emptyList(), isLoadingCustomerAddresses = false) }
            return
        }
        _state.update { it.copy(isLoadingCustomerAddresses = true) }
        customerAddressesJob = scope.launch {
            if (!sessionManager.ensureAccessToken()) {
                _state.update { it.copy(isLoadingCustomerAddresses = false) }
                return@launch
            }
            val result = sessionManager.withOrderApi { api ->
                api.fetchCustomerAddresses(storeId = storeId, customerId = resolvedCustomerId, phone = resolvedPhone)
            }
            result.onSuccess { response ->
                val addresses = response.addresses.map {
                    DeliveryAddressUi(
                        address = it.address,
                        latitude = it.latitude,
                        longitude = it.longitude,
                    )
                }
                _state.update { current -> current.copy(customerAddresses = addresses, isLoadingCustomerAddresses = false) }
                // Prefill runs after the new list is stored, so it sees the fetched addresses.
                maybePrefillCustomerAddress()
            }
            result.onFailure {
                _state.update { current -> current.copy(customerAddresses = emptyList(), isLoadingCustomerAddresses = false) }
            }
        }
    }

}
