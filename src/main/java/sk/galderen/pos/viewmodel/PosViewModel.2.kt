package sk.galderen.pos.viewmodel

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.api.PlaceSuggestion
import sk.galderen.pos.auth.StaffSessionManager
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.CartPanelMode
import sk.galderen.pos.model.DeliveryAddressUi
import sk.galderen.pos.model.PosUiState
import java.util.concurrent.CancellationException

class PosViewModel(
    private val context: Context,
    private val config: PosConfig,
    private val backStart: () -> Unit,
) {

    internal val _state = MutableStateFlow(PosUiState())
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs state
     * updates on the main thread without re-posting when already there.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private var addressSearchJob: Job? = null
    /**
     * Must be assigned before any search or suggestion selection, or the first access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var sessionManager: StaffSessionManager

    fun setOrderType(type: OrderType) {
        _state.update {
            if (type == OrderType.DELIVERY) {
                it.copy(orderType = type)
            } else {
                // Non-delivery types drop every delivery field, so a later switch back to delivery
                // starts with no address, fee or search text.
                it.copy(
                    orderType = type,
                    cartPanelMode = CartPanelMode.Checkout,
                    deliveryAddress = null,
                    deliveryDistanceKm = null,
                    currentDeliveryFee = null,
                    deliveryFeeLoading = false,
                    addressSearchError = null,
                    customerAddressesExpanded = false,
                    addressSearchQuery = "",
                    addressSuggestions = emptyList(),
                )
            }
        }
        if (type == OrderType.DELIVERY) {
            loadCustomerAddresses()
            // This reads the state after the update above. The address is non-null only when the
            // previous state already held one, because switching to any other type clears it.
            _state.value.deliveryAddress?.let {
                refreshDeliveryFeeForAddress(it)
            }
        }
    }

    fun openAddressSearch() {
        _state.update {
            it.copy(
                error = null,
                cartPanelMode = CartPanelMode.AddressSearch,
                customerAddressesExpanded = false,
                addressSearchQuery = "",
                addressSuggestions = emptyList(),
                addressSearchLoading = false,
            )
        }
    }

    fun closeAddressSearch() {
        addressSearchJob?.cancel()
        _state.update {
            it.copy(
                cartPanelMode = CartPanelMode.Checkout,
                addressSearchQuery = "",
                addressSuggestions = emptyList(),
                addressSearchLoading = false,
                addressDetailsLoading = false,
            )
        }
    }

    fun updateAddressSearchQuery(value: String) {
        _state.update { it.copy(error = null, addressSearchQuery = value) }
        // Cancel before the length check so that an earlier search still waiting cannot fill in
        // suggestions after the query got too short.
        addressSearchJob?.cancel()
        val query = value.trim()
        // The length check uses the trimmed text, so " ab " counts as 2 characters. Below 3 no
        // request is made, and old suggestions are cleared so they never stand for a shorter
        // query.
        if (query.length < 3) {
            _state.update { it.copy(addressSuggestions = emptyList(), addressSearchLoading = false) }
            return
        }
        // Without a store id no search starts and the loading flag stays as set above.
        val storeId = config.storeId ?: return
        _state.update { it.copy(addressSuggestions = emptyList(), addressSearchLoading = true) }
        addressSearchJob = scope.launch {
            searchAddresses(query, storeId)
        }
    }

    fun selectAddressSuggestion(suggestion: PlaceSuggestion) {
        // Stop a pending search so late suggestions cannot land after the user has chosen one.
        // This launch is not kept in addressSearchJob, so closeAddressSearch does not cancel it.
        addressSearchJob?.cancel()
        val storeId = config.storeId ?: return
        _state.update {
            it.copy(
                error = null,
                addressDetailsLoading = true,
            )
        }
        scope.launch {
            try {
                // With no token, only the loading flag is cleared. Unlike a search, no error text
                // is shown.
                if (!sessionManager.ensureAccessToken()) {
                    _state.update {
                        it.copy(addressDetailsLoading = false)
                    }
                    return@launch
                }
                val result = sessionManager.withOrderApi { orderApi ->
                    orderApi.getPlaceDetails(
                        storeId = storeId,
                        placeId = suggestion.placeId,
                        customerUserId = null,
                    )
                }
                if (result.isSuccess) {
                    val details = result.getOrThrow()
                    val address = DeliveryAddressUi(
                        details.formattedAddress,
                        details.latitude,
                        details.longitude,
                        suggestion.placeId,
                    )
                    applyDeliveryAddress(address, details.distanceKm, details.deliveryFee)
                }
                val failure = result.exceptionOrNull()
                if (failure != null && !shouldIgnoreAsCancellation(failure)) {
                    _state.update {
                        it.copy(
                            deliveryFeeLoading = false,
                            addressSearchError = failure.message ?: "Cenu donášky sa nepodarilo vypočítať",
                            addressDetailsLoading = false,
                        )
                    }
                }
            } catch (_: CancellationException) {
                // Ignore cooperative cancellation of the parent launch.
            }
        }
    }

    fun selectCustomerAddress(address: DeliveryAddressUi) {
        _state.update {
            it.copy(
                cartPanelMode = CartPanelMode.Checkout,
                deliveryAddress = address,
                deliveryDistanceKm = null,
                currentDeliveryFee = null,
                addressSearchError = null,
                customerAddressesExpanded = false,
            )
        }
        // Distance and fee are nulled first so the fee of the previous address is never shown
        // while this one is recalculated.
        refreshDeliveryFeeForAddress(address)
    }

    fun toggleCustomerAddressesExpanded() {
        _state.update { it.copy(customerAddressesExpanded = !it.customerAddressesExpanded) }
    }

    private suspend fun searchAddresses(query: String, storeId: String) {
        try {
            // Debounce: a newer keystroke cancels this job during the 300 ms wait, so only the
            // last query typed within that window reaches the API.
            kotlinx.coroutines.delay(300)
            if (!sessionManager.ensureAccessToken()) {
                _state.update {
                    it.copy(
                        addressSearchLoading = false,
                        addressSuggestions = emptyList(),
                        addressSearchError = "Prihláste sa ako personál pre vyhľadávanie adresy.",
                    )
                }
                return
            }
            val result = sessionManager.withOrderApi { orderApi ->
                orderApi.searchAddresses(
                    storeId = storeId,
                    query = query,
                    components = "country:sk",
                    customerUserId = null,
                    includeCustomerAddresses = true,
                )
            }
            result.onSuccess { response ->
                _state.update {
                    it.copy(
                        addressSuggestions = response.predictions,
                        addressSearchLoading = false,
                        addressSearchError = null,
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        addressSearchLoading = false,
                        addressSuggestions = emptyList(),
                        addressSearchError = error.message ?: "Vyhľadávanie adresy zlyhalo",
                    )
                }
            }
        } catch (_: CancellationException) {
            // Search was replaced by a newer query or cart was closed.
        }
    }

    /**
     * Applying an address always returns the panel to Checkout and resets all search state. A null
     * distance or fee is stored as unknown.
     */
    private fun applyDeliveryAddress(
        address: DeliveryAddressUi,
        distanceKm: String? = null,
        deliveryFee: String? = null,
    ) {
        _state.update {
            it.copy(
                cartPanelMode = CartPanelMode.Checkout,
                deliveryAddress = address,
                deliveryDistanceKm = distanceKm,
                currentDeliveryFee = deliveryFee,
                deliveryFeeLoading = false,
                addressSearchError = null,
                customerAddressesExpanded = false,
                addressSearchQuery = "",
                addressSuggestions = emptyList(),
                addressSearchLoading = false,
                addressDetailsLoading = false,
            )
        }
    }
}
