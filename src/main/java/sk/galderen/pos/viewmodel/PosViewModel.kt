/*
 * Drives an order-taking screen by keeping one PosUiState in a StateFlow that every UI action
 * changes through copy-updates, while network work runs in coroutines on a main-dispatcher
 * supervisor scope. At startup, config decides between login, store selection and the order
 * screen. Once a session and store exist, the menu loads, queued offline orders are sent,
 * incoming-call loading starts (realtime plus a 2-second poll) and the call bridge is synced. Cart
 * edits, phone lookup, delivery address and fee quoting all feed submitOrder, which prints a
 * receipt on success or queues the request offline on transport errors. Several request kinds keep
 * their Job in a field so a newer request cancels the older one, and many network paths first call
 * sessionManager.ensureAccessToken.
 */
package sk.galderen.pos.viewmodel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sk.galderen.pos.api.ApiException
import sk.galderen.pos.api.ChoiceGroupDto
import sk.galderen.pos.api.ChoiceOptionDto
import sk.galderen.pos.api.CreateOrderRequest
import sk.galderen.pos.api.CustomerLookupResult
import sk.galderen.pos.api.IncomingCallStatus
import sk.galderen.pos.api.OrderApiClient
import sk.galderen.pos.api.OrderItemRequest
import sk.galderen.pos.api.OrderResponse
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.api.PaymentMethod
import sk.galderen.pos.api.PlaceSuggestion
import sk.galderen.pos.auth.StaffSessionManager
import sk.galderen.pos.auth.StaffStoreClient
import sk.galderen.pos.auth.SupabaseAuthClient
import sk.galderen.pos.callbridge.CallBridgeBindings
import sk.galderen.pos.callbridge.CallBridgePlatform
import sk.galderen.pos.callbridge.CallLogSyncPlatform
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.incoming.IncomingCallsClient
import sk.galderen.pos.model.CallBridgeDeviceUi
import sk.galderen.pos.model.CartChoice
import sk.galderen.pos.model.CartLine
import sk.galderen.pos.model.CartPanelMode
import sk.galderen.pos.model.ChangeStoreDialogState
import sk.galderen.pos.model.ChoiceDialogState
import sk.galderen.pos.model.DeliveryAddressUi
import sk.galderen.pos.model.IncomingCallUi
import sk.galderen.pos.model.NewCallBridgeTokenDialog
import sk.galderen.pos.model.OrderConfirmation
import sk.galderen.pos.model.PosScreen
import sk.galderen.pos.model.PosUiState
import sk.galderen.pos.model.StoreOption
import sk.galderen.pos.model.StorePickerMode
import sk.galderen.pos.model.buildCartLineName
import sk.galderen.pos.model.cartLineId
import sk.galderen.pos.model.groupMenuItems
import sk.galderen.pos.model.toOrderChoiceRequest
import sk.galderen.pos.offline.OfflineOrderQueue
import sk.galderen.pos.print.ReceiptData
import sk.galderen.pos.print.printReceipt
import sk.galderen.pos.realtime.SupabaseIncomingCallsRealtime

/**
 * scope is never cancelled inside this class, so long-running work such as the incoming-calls poll
 * only stops through its own stop methods, which logout and handleSessionExpired call.
 */
class PosViewModel(
    private val config: PosConfig,
    private val offlineQueue: OfflineOrderQueue,
) {
    /**
     * SupervisorJob stops one failing child from cancelling its siblings. Dispatchers.Main makes
     * launched blocks, including the state updates after network calls, resume on the main thread
     * unless the called functions switch dispatcher themselves.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val sessionManager = StaffSessionManager(config)
    /**
     * Each nullable Job below holds the latest launch of its kind so the next request can cancel
     * it. The customer lookup and phone-address reload use this together with a delay to debounce
     * typing; the address jobs use it to drop stale results.
     */
    private var customerLookupJob: Job? = null
    private var phoneAddressesJob: Job? = null
    private var customerAddressesJob: Job? = null
    private var incomingCallsPollJob: Job? = null
    private var incomingCallsRealtimeJob: Job? = null
    /**
     * Serialises loadIncomingCalls, so the initial load, realtime triggers, polling and call-log
     * callbacks never run list requests at the same time. Extra callers wait in line instead of
     * being skipped.
     */
    private val incomingCallsLoadMutex = Mutex()
    private var addressSearchJob: Job? = null
    private var deliveryFeeJob: Job? = null

    /**
     * Must stay above the init block: Kotlin runs property initialisers and init blocks in source
     * order, so init placed earlier would touch an uninitialised _state.
     */
    internal val _state = MutableStateFlow(initialState())
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    init {
        // Settings are copied into state first. The saved per-user store is then restored before
        // config.storeId is read for the screen choice, so the screen chosen here can differ from
        // the one initialState picked.
        refreshSettingsInState()
        config.userId?.let { config.restoreActiveStoreForUser(it) }
        val initialScreen = when {
            !config.hasSession() -> PosScreen.Login
            config.storeId == null -> PosScreen.SelectStore
            else -> PosScreen.Pos
        }
        // storePickerMode is forced to Initial only when no store is set, so loadAvailableStores
        // can later auto-open a saved store. callBridgeSupported comes from the platform flag.
        _state.update {
            it.copy(
                screen = initialScreen,
                storePickerMode = if (config.storeId == null) StorePickerMode.Initial else it.storePickerMode,
                pendingOfflineCount = offlineQueue.count(),
                callBridgeSupported = CallBridgePlatform.isSupported,
            )
        }
        // Without a session nothing is launched and the login screen waits for login(). With a
        // session, the token is checked first, then either the store list or the full per-store
        // startup runs.
        if (config.hasSession()) {
            scope.launch {
                sessionManager.ensureAccessToken()
                val storeId = config.storeId
                if (storeId == null) {
                    loadAvailableStores()
                } else {
                    loadMenu()
                    // showSuccess = false keeps startup quiet: no message about sent orders, and
                    // no jump to login if the flush's token check fails.
                    flushOfflineQueue(showSuccess = false)
                    startIncomingCallsPipeline()
                    if (config.callBridgeEnabled) {
                        syncCallBridgeService()
                    }
                }
            }
        }
        // Registered unconditionally, so a bridge enabled before permissions were granted starts
        // once they are. syncCallBridgeService rechecks the enabled flag, the session and the
        // store itself.
        CallBridgePlatform.setOnPermissionsGranted {
            syncCallBridgeService()
        }
    }

    /**
     * Editing either login field clears the shown error.
     */
    fun updateEmail(value: String) = _state.update { it.copy(email = value, error = null) }
    fun updatePassword(value: String) = _state.update { it.copy(password = value, error = null) }

    fun updateCustomerName(value: String) =
        _state.update { it.copy(customerName = value) }

    /**
     * Any phone edit detaches the previously selected customer, along with their balance and
     * address list, because those belonged to the old number. Under DELIVERY the chosen delivery
     * address is dropped as well.
     */
    fun updateCustomerPhone(value: String) {
        _state.update {
            it.copy(
                customerPhone = value,
                selectedCustomerId = null,
                selectedCustomerBalance = null,
                customerAddresses = emptyList(),
                customerAddressesLoading = false,
            )
                .let { s ->
                    if (s.orderType == OrderType.DELIVERY) {
                        s.copy(deliveryAddress = null)
                    } else {
                        s
                    }
                }
        }
        // Cancels the pending lookup from the previous keystroke. Together with the 300 ms delay
        // below, only the last edit in a quick burst reaches the server.
        customerLookupJob?.cancel()
        val query = value.trim()
        // Fewer than three trimmed characters clears the results and returns early, which skips
        // both the lookup and the address reload. For example, "09 " trims to "09" and stops here,
        // while "090" starts a lookup.
        if (query.length < 3) {
            _state.update {
                it.copy(customerLookupResults = emptyList(), customerLookupLoading = false)
            }
            return
        }
        // Without a store the early return also skips the address reload at the end of the method.
        val storeId = config.storeId ?: return
        _state.update { it.copy(customerLookupResults = emptyList(), customerLookupLoading = true) }
        customerLookupJob = scope.launch {
            // Debounce lookups while the phone number is being typed.
            delay(300)
            // If no valid token can be obtained, only the spinner stops; no error is shown.
            if (!sessionManager.ensureAccessToken()) {
                _state.update { it.copy(customerLookupLoading = false) }
                return@launch
            }
            // Both outcomes clear the loading flag. A failed lookup simply shows an empty result
            // list.
            sessionManager
                .withOrderApi { it.lookupCustomerPhone(storeId, query) }
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            customerLookupResults = response.results,
                            customerLookupLoading = false,
                        )
                    }
                }
                .onFailure {
                    _state.update {
                        it.copy(
                            customerLookupResults = emptyList(),
                            customerLookupLoading = false,
                        )
                    }
                }
        }
        // Reloads saved addresses by phone for delivery orders once the number is long enough;
        // schedulePhoneAddressReload holds the length and delay rules.
        schedulePhoneAddressReload()
    }

    /**
     * Fills the form from a lookup hit. A null or blank fullName keeps the name already typed. The
     * address list is cleared and then reloaded using both the customer id and the phone.
     */
    fun selectCustomer(result: CustomerLookupResult) {
        _state.update {
            it.copy(
                customerPhone = result.phone,
                customerName = result.fullName?.takeIf { name -> name.isNotBlank() }
                    ?: it.customerName,
                selectedCustomerId = result.id,
                customerLookupResults = emptyList(),
                selectedCustomerBalance = result.loyaltyBalance,
                customerAddresses = emptyList(),
                customerAddressesLoading = false,
            )
        }
        loadCustomerAddresses(result.id, result.phone)
    }

    /**
     * Unlike updateCustomerPhone, this keeps the typed phone and name and starts no lookup. It
     * only detaches the customer record and, under DELIVERY, its address.
     */
    fun clearSelectedCustomer() {
        _state.update {
            it.copy(
                selectedCustomerId = null,
                customerLookupResults = emptyList(),
                selectedCustomerBalance = null,
                customerAddresses = emptyList(),
                customerAddressesLoading = false,
            )
                .let { s ->
                    if (s.orderType == OrderType.DELIVERY) {
                        s.copy(deliveryAddress = null)
                    } else {
                        s
                    }
                }
        }
    }



    /**
     * Switching to any non-delivery type wipes every delivery field and returns the cart panel to
     * checkout. As a result, no stale address or fee can leak into a later request.
     */
    fun setOrderType(type: OrderType) {
        _state.update {
            if (type == OrderType.DELIVERY) {
                it.copy(orderType = type)
            } else {
                it.copy(
                    orderType = type,
                    cartPanelMode = CartPanelMode.Checkout,
                    deliveryAddress = null,
                    deliveryDistanceKm = null,
                    deliveryFee = null,
                    deliveryFeeLoading = false,
                    deliveryFeeMessage = null,
                    customerAddressesExpanded = false,
                    addressSearchQuery = "",
                    addressSuggestions = emptyList(),
                )
            }
        }
        // Switching to DELIVERY loads saved addresses for the selected id or typed phone. The fee
        // is re-quoted only if an address is already set. Coming from another type the address was
        // cleared earlier, so usually only the address load runs.
        if (type == OrderType.DELIVERY) {
            loadCustomerAddresses()
            _state.value.deliveryAddress?.let {
                refreshDeliveryFeeForAddress(it)
            }
        }
    }

    /**
     * Opens the search panel with an empty query and no old suggestions, so earlier results never
     * appear for a new search.
     */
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

    /**
     * Cancels an in-flight search so its results cannot refill the panel after it closes. The
     * chosen delivery address is left as it is.
     */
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

    /**
     * Each edit cancels the previous search job; this method adds no delay of its own. Under three
     * trimmed characters the suggestions are just cleared, and without a store nothing is
     * searched.
     */
    fun updateAddressSearchQuery(value: String) {
        _state.update { it.copy(error = null, addressSearchQuery = value) }
        addressSearchJob?.cancel()
        val query = value.trim()
        if (query.length < 3) {
            _state.update { it.copy(addressSuggestions = emptyList(), addressSearchLoading = false) }
            return
        }
        val storeId = config.storeId ?: return
        _state.update { it.copy(addressSuggestions = emptyList(), addressSearchLoading = true) }
        addressSearchJob = scope.launch {
            searchAddresses(query, storeId)
        }
    }

    /**
     * Resolves a suggestion into an address with coordinates. The place-details answer already
     * carries distance and fee, so no separate fee quote is requested. The search job is cancelled
     * so late suggestions cannot overwrite the panel.
     */
    fun selectAddressSuggestion(suggestion: PlaceSuggestion) {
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
                // A token failure only stops the details spinner; the panel stays in AddressSearch
                // mode.
                if (!sessionManager.ensureAccessToken()) {
                    _state.update {
                        it.copy(addressDetailsLoading = false)
                    }
                    return@launch
                }
                val result = sessionManager.withOrderApi { orderApi ->
                    orderApi.fetchPlaceDetails(storeId, suggestion)
                }
                // The suggestion's placeId is kept on the address, so a later
                // refreshDeliveryFeeForAddress can quote from it even without coordinates.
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
                // A failure that only reflects cancellation is ignored, so no fee error appears
                // for an abandoned request. Other failures show the server message or a fixed
                // fallback text and stop both spinners.
                if (failure != null && !failure.shouldIgnoreAsCancellation()) {
                    _state.update {
                        it.copy(
                            deliveryFeeLoading = false,
                            deliveryFeeMessage = failure.message ?: "Cenu donášky sa nepodarilo vypočítať",
                            addressDetailsLoading = false,
                        )
                    }
                }
            } catch (_: CancellationException) {
                // Ignore cooperative cancellation of the parent launch.
            }
        }
    }

    /**
     * The old fee and distance are cleared before the new quote is requested, so the previous
     * address's price is never shown next to the new address.
     */
    fun selectCustomerAddress(address: DeliveryAddressUi) {
        _state.update {
            it.copy(
                cartPanelMode = CartPanelMode.Checkout,
                deliveryAddress = address,
                deliveryDistanceKm = null,
                deliveryFee = null,
                deliveryFeeMessage = null,
                customerAddressesExpanded = false,
            )
        }
        refreshDeliveryFeeForAddress(address)
    }

    fun toggleCustomerAddressesExpanded() {
        _state.update { it.copy(customerAddressesExpanded = !it.customerAddressesExpanded) }
    }


    /**
     * Commits an address together with an already known quote and resets every search and loading
     * flag. Both quote arguments default to null when the caller has none.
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
                deliveryFee = deliveryFee,
                deliveryFeeLoading = false,
                deliveryFeeMessage = null,
                customerAddressesExpanded = false,
                addressSearchQuery = "",
                addressSuggestions = emptyList(),
                addressSearchLoading = false,
                addressDetailsLoading = false,
            )
        }
    }


    /**
     * Quotes the fee in a job that replaces any earlier quote job. Each write is guarded by the
     * trimmed address text captured here, so a slow answer for an address that has since been
     * replaced is discarded.
     */
    private fun refreshDeliveryFeeForAddress(address: DeliveryAddressUi) {
        // Some callers, such as selectCustomerAddress, do not check the order type themselves, so
        // the check lives here.
        if (_state.value.orderType != OrderType.DELIVERY) return
        val placeId = address.placeId?.trim().orEmpty()
        val latitude = address.latitude?.trim().orEmpty()
        val longitude = address.longitude?.trim().orEmpty()
        // A place id alone is enough; otherwise both coordinates are required. For example,
        // placeId null, latitude "48.1" and longitude " " trims to a blank longitude, so no quote
        // is made and the fee fields stay as the caller left them.
        val canFetch = placeId.isNotBlank() || (latitude.isNotBlank() && longitude.isNotBlank())
        if (!canFetch) return
        // The previous job is cancelled before the store check, so a call without a store still
        // stops an older quote.
        deliveryFeeJob?.cancel()
        val storeId = config.storeId ?: return
        // Addresses are matched by trimmed text, not identity, so two places with identical text
        // count as the same address for these guards.
        val addressKey = address.address.trim()
        deliveryFeeJob = scope.launch {
            // Only touch the state while it still shows the address this request was started for.
            _state.update {
                if (it.deliveryAddress?.address?.trim() == addressKey) {
                    it.copy(
                        deliveryDistanceKm = null,
                        deliveryFee = null,
                        deliveryFeeLoading = true,
                        deliveryFeeMessage = null,
                    )
                } else {
                    it
                }
            }
            try {
                if (!sessionManager.ensureAccessToken()) {
                    _state.update { it.copy(deliveryFeeLoading = false) }
                    return@launch
                }

                // placeId and the coordinates are passed together; either may be blank at this
                // point.
                val feeResult = sessionManager.withOrderApi { api ->
                    api.quoteDeliveryFeeForAddress(placeId, storeId, latitude, longitude)
                }

                // The success value is destructured into distance and fee, and both are stored
                // only if the guard still matches.
                feeResult.onSuccess { (distanceKm, fee) ->
                    _state.update {
                        if (it.deliveryAddress?.address?.trim() == addressKey) {
                            it.copy(
                                deliveryDistanceKm = distanceKm,
                                deliveryFee = fee,
                                deliveryFeeLoading = false,
                                deliveryFeeMessage = null,
                            )
                        } else {
                            it
                        }
                    }
                }

                // A cancelled quote leaves state alone, because the job that replaced it owns the
                // loading flag.
                feeResult.onFailure { error ->
                    if (error.shouldIgnoreAsCancellation()) return@onFailure
                    _state.update {
                        if (it.deliveryAddress?.address?.trim() == addressKey) {
                            it.copy(
                                deliveryFeeMessage = error.message ?: "Cenu don\u00e1\u0161ky sa nepodarilo vypo\u010d\u00edta\u0165",
                                deliveryDistanceKm = null,
                                deliveryFee = null,
                                deliveryFeeLoading = false,
                            )
                        } else {
                            it
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is swallowed rather than rethrown; the job ends without changing
                // state.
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

    /**
     * Loads saved addresses by customer id, phone or both. Explicit arguments take priority over
     * the values in state, and the previous load is cancelled first so only the newest list lands.
     */
    private fun loadCustomerAddresses(customerId: String? = null, phone: String? = null) {
        customerAddressesJob?.cancel()
        val storeId = config.storeId ?: return
        val resolvedCustomerId = customerId ?: _state.value.selectedCustomerId
        val resolvedPhone = phone ?: _state.value.customerPhone.takeIf { it.isNotBlank() }
        // With neither an id nor a non-blank phone there is nothing to query, so the list is
        // emptied and no request is sent.
        if (resolvedCustomerId.isNullOrBlank() && resolvedPhone.isNullOrBlank()) {
            _state.update { it.copy(customerAddresses = emptyList(), customerAddressesLoading = false) }
            return
        }
        _state.update { it.copy(customerAddressesLoading = true) }
        customerAddressesJob = scope.launch {
            if (!sessionManager.ensureAccessToken()) {
                _state.update { it.copy(customerAddressesLoading = false) }
                return@launch
            }
            val result = sessionManager.withOrderApi { api ->
                api.fetchCustomerAddresses(storeId, resolvedCustomerId, resolvedPhone)
            }
            result.onSuccess { response ->
                val addresses = response.addresses.map {
                    DeliveryAddressUi(
                        address = it.address,
                        latitude = it.latitude,
                        longitude = it.longitude,
                    )
                }
                _state.update { current -> current.copy(customerAddresses = addresses, customerAddressesLoading = false) }
                // Runs after the list is written, because the prefill reads the first address back
                // from state.
                maybePrefillCustomerAddress()
            }
            result.onFailure {
                _state.update { current -> current.copy(customerAddresses = emptyList(), customerAddressesLoading = false) }
            }
        }
    }


    /**
     * Debounced reload of saved addresses while a phone number is typed, for DELIVERY only. Each
     * call cancels the pending reload first. At least nine trimmed characters are needed: "0901
     * 234" (8) does nothing, while "090123456" (9) schedules a load 400 ms later.
     */
    private fun schedulePhoneAddressReload() {
        phoneAddressesJob?.cancel()
        if (_state.value.orderType != OrderType.DELIVERY) return
        val phone = _state.value.customerPhone.trim()
        if (phone.length < 9) return
        phoneAddressesJob = scope.launch {
            // Debounce typing before reloading the customer's addresses.
            delay(400)
            // Only the captured phone is passed; any customer id is read from state when the load
            // actually runs.
            loadCustomerAddresses(phone = phone)
        }
    }

    /**
     * Auto-fills the first saved address only under DELIVERY and only when no address is chosen
     * yet, so it never overrides the user's pick. A fee quote is then requested for it.
     */
    private fun maybePrefillCustomerAddress() {
        val first = _state.value.customerAddresses.firstOrNull() ?: return
        if (_state.value.orderType != OrderType.DELIVERY) return
        if (_state.value.deliveryAddress != null) return
        _state.update {
            it.copy(
                deliveryAddress = first,
                deliveryFee = null,
                deliveryFeeMessage = null,
            )
        }
        refreshDeliveryFeeForAddress(first)
    }

    fun setPaymentMethod(method: PaymentMethod) {
        _state.update { it.copy(paymentMethod = method) }
    }

    fun selectCategory(categoryId: String) {
        _state.update { it.copy(activeCategoryId = categoryId) }
    }

    /**
     * Reloads the settings fields from config, which discards edits left unsaved on a previous
     * visit, and fetches the device list for display.
     */
    fun openSettings() {
        refreshSettingsInState()
        _state.update { it.copy(screen = PosScreen.Settings, error = null) }
        loadCallBridgeDevices()
    }

    /**
     * Requires a store and a session, but calls ensureAccessToken for neither. A failure only
     * stops the spinner and keeps the previous device list.
     */
    fun loadCallBridgeDevices() {
        val storeId = config.storeId ?: return
        if (!config.hasSession()) return
        scope.launch {
            _state.update { it.copy(callBridgeDevicesLoading = true) }
            sessionManager.withOrderApi { it.fetchCallBridgeDevices(storeId) }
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
                            callBridgeDevicesLoading = false,
                        )
                    }
                }
                .onFailure {
                    _state.update { it.copy(callBridgeDevicesLoading = false) }
                }
        }
    }

    /**
     * A fresh dialog object clears any label or token left from an earlier creation.
     */
    fun openNewCallBridgeTokenDialog() {
        _state.update { it.copy(newCallBridgeTokenDialog = NewCallBridgeTokenDialog()) }
    }

    fun updateNewCallBridgeTokenLabel(value: String) {
        // The safe call leaves the dialog null when none is open, so typing then has no effect.
        _state.update { it.copy(newCallBridgeTokenDialog = it.newCallBridgeTokenDialog?.copy(label = value)) }
    }

    fun dismissNewCallBridgeTokenDialog() {
        _state.update { it.copy(newCallBridgeTokenDialog = null) }
    }

    /**
     * Blank or whitespace-only labels are refused silently. On success the dialog stays open
     * showing the label and the returned token, and the device list reloads so the new device
     * appears.
     */
    fun createCallBridgeDeviceToken() {
        val storeId = config.storeId ?: return
        val label = _state.value.newCallBridgeTokenDialog?.label?.trim().orEmpty()
        if (label.isBlank()) return
        scope.launch {
            sessionManager.withOrderApi { it.createCallBridgeDeviceToken(storeId, label) }
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            newCallBridgeTokenDialog = NewCallBridgeTokenDialog(
                                label = label,
                                createdToken = response.token,
                            ),
                        )
                    }
                    loadCallBridgeDevices()
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.message) }
                }
        }
    }


    /**
     * Builds the state used before init runs, with the same screen rules that init applies again
     * after restoring the active store.
     */
    private fun initialState(): PosUiState {
        val screen = when {
            !config.hasSession() -> PosScreen.Login
            config.storeId == null -> PosScreen.SelectStore
            else -> PosScreen.Pos
        }
        val email = config.staffEmail.orEmpty()
        return PosUiState(
            screen = screen,
            email = email,
            settingsApiUrl = config.apiBaseUrl,
            settingsCallBridgeEnabled = config.callBridgeEnabled,
            pendingOfflineCount = offlineQueue.count()
        )
    }

    /**
     * Reloads the device list after a successful revoke. A failure puts its message into the
     * general error field.
     */
    fun revokeCallBridgeDevice(deviceId: String) {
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
                        it.copy(
                            error = error.message
                        )
                    }
                }
            )
        }
    }

    /**
     * Asks the session manager, whereas most other checks in this class use config.hasSession().
     */
    fun isStaffLoggedIn(): Boolean = sessionManager.hasSession()

    /**
     * Leaves settings without saving. The edited settings fields stay in state until openSettings
     * reloads them from config.
     */
    fun closeSettings() {
        val screen = when {
            !config.hasSession() -> PosScreen.Login
            config.storeId == null -> PosScreen.SelectStore
            else -> PosScreen.Pos
        }
        _state.update { it.copy(screen = screen, error = null) }
    }

    fun updateSettingsApiUrl(value: String) {
        _state.update { it.copy(settingsApiUrl = value) }
    }

    fun updateSettingsCallBridgeEnabled(enabled: Boolean) {
        _state.update { it.copy(settingsCallBridgeEnabled = enabled) }
    }

    /**
     * Creates a new client with the current token after the token check. Null means no usable
     * session, and callers must close any client they receive.
     */
    private suspend fun incomingCallsClientOrNull(): IncomingCallsClient? {
        if (!sessionManager.ensureAccessToken()) return null
        val token = config.accessToken ?: return null
        return IncomingCallsClient(
            supabaseUrl = config.supabaseUrl,
            anonKey = config.supabaseAnonKey,
            accessToken = token
        )
    }

    /**
     * Opening the history triggers an immediate reload; closing it cancels nothing.
     */
    fun toggleIncomingCallsHistory() {
        val expanded = !_state.value.incomingCallsHistoryExpanded
        _state.update { it.copy(incomingCallsHistoryExpanded = expanded) }
        if (expanded) loadIncomingCalls()
    }

    fun dismissIncomingCallsHistory() {
        _state.update { it.copy(incomingCallsHistoryExpanded = false) }
    }

    /**
     * Picking a call acts like typing its number: the same customer reset, lookup and address
     * reload run through updateCustomerPhone.
     */
    fun selectIncomingCall(call: IncomingCallUi) {
        updateCustomerPhone(call.phone)
        _state.update { it.copy(incomingCallsHistoryExpanded = false) }
    }

    /**
     * Writes the edited fields to config, re-syncs the call bridge, and mirrors config back into
     * state. On the order screen, the menu then reloads against the saved API URL and the
     * incoming-calls pipeline restarts.
     */
    fun saveSettings() {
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
                successMessage = "Nastavenia uložené",
            )
        }
        if (screen == PosScreen.Pos) {
            loadMenu()
            startIncomingCallsPipeline()
        }
        // On the store picker the list reloads in the current picker mode, so a Change flow stays
        // a Change flow.
        if (screen == PosScreen.SelectStore) {
            loadAvailableStores(_state.value.storePickerMode)
        }
    }

    /**
     * Uses the email and password as they were when the button was pressed. The auth client is
     * closed in finally even when signIn throws, and that exception becomes the failure shown
     * below.
     */
    fun login() {
        val current = _state.value
        scope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            runCatching {
                val auth = SupabaseAuthClient(config.supabaseUrl, config.supabaseAnonKey)
                try {
                    auth.signIn(current.email.trim(), current.password)
                } finally {
                    auth.close()
                }
            }.onSuccess { session ->
                config.persistSession(session)
                config.restoreActiveStoreForUser(session.userId)
                // The store list is reloaded for the newly signed-in user.
                _state.update {
                    it.copy(
                        isLoading = false,
                        successMessage = "Prihlásený ako ${session.email}",
                        availableStores = emptyList(),
                    )
                }
                loadAvailableStores(_state.value.storePickerMode)
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = error.message ?: "Prihlásenie zlyhalo"
                    )
                }
            }
        }
    }

    /**
     * Call loading and the call bridge are stopped before the session is cleared, so they stop
     * using the old token. State is rebuilt from scratch with only the typed email, API URL and
     * offline count, which discards the cart and customer form.
     */
    fun logout() {
        stopIncomingCallsPipeline()
        CallLogSyncPlatform.stop()
        CallBridgePlatform.applyEnabled(enabled = false, bindings = null)
        config.clearSession()
        _state.update {
            PosUiState(
                screen = PosScreen.Login,
                email = it.email,
                settingsApiUrl = config.apiBaseUrl,
                pendingOfflineCount = offlineQueue.count()
            )
        }
    }

    /**
     * Lists the stores the user can access, then either auto-opens the saved store or shows the
     * picker. Without a session or user id it switches to login immediately; if the token cannot
     * be made valid, handleSessionExpired runs.
     */
    fun loadAvailableStores(mode: StorePickerMode = StorePickerMode.Initial) {
        val userId = config.userId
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
            val accessToken = config.accessToken
            if (accessToken == null) {
                handleSessionExpired()
                return@launch
            }
            _state.update {
                it.copy(
                    screen = PosScreen.SelectStore,
                    isLoading = true,
                    error = null,
                    storePickerMode = mode,
                )
            }
            // A dedicated client used only for this listing; it is closed in both result branches.
            val storeClient = StaffStoreClient(
                baseUrl = config.supabaseUrl,
                anonKey = config.supabaseAnonKey,
                accessToken = accessToken,
                userId = userId,
            )
            runCatching { storeClient.listAccessibleStores() }
                .onSuccess { stores ->
                    storeClient.close()
                    // An empty list keeps the picker screen with an error, and nothing is saved or
                    // cleared.
                    if (stores.isEmpty()) {
                        _state.update {
                            it.copy(
                                isLoading = false,
                                error = "Nemáte prístup k žiadnej predajni",
                                availableStores = emptyList(),
                            )
                        }
                        return@onSuccess
                    }
                    // Saved store found among the results in Initial mode: it opens directly.
                    // Saved store missing from the results in Initial mode: the saved choice is
                    // cleared and the picker shows. Change mode or nothing saved: the picker
                    // shows. In Change mode even a matching saved id never auto-opens.
                    val storeIdToSelect = config.getSavedStoreId(userId)
                    val selectedStore = storeIdToSelect?.let { id -> stores.find { it.id == id } }
                    when {
                        storeIdToSelect != null && selectedStore != null && mode == StorePickerMode.Initial -> {
                            applySelectedStore(selectedStore.id, stores, skipMenuLoad = false)
                        }
                        storeIdToSelect != null && selectedStore == null && mode == StorePickerMode.Initial -> {
                            // The saved store is no longer among the accessible ones.
                            config.clearSavedStoreForUser(userId)
                            _state.update {
                                it.copy(
                                    isLoading = false,
                                    error = null,
                                    availableStores = stores,
                                    storePickerMode = mode,
                                )
                            }
                        }
                        else -> {
                            _state.update {
                                it.copy(
                                    isLoading = false,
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
                            isLoading = false,
                            error = e.message ?: "Predajne sa nepodarilo načítať",
                        )
                    }
                }
        }
    }

    /**
     * Only stores from the loaded list can be chosen; an unknown id or missing user id is ignored.
     * The choice is saved before it is applied, because the follow-up loads read the store from
     * config rather than from this argument.
     */
    fun selectStore(storeId: String) {
        val userId = config.userId ?: return
        val store = _state.value.availableStores.find { it.id == storeId } ?: return
        config.saveStoreForUser(userId, store.id)
        applySelectedStore(store.id, _state.value.availableStores)
    }

    /**
     * Moves to the order screen and empties the cart, since cart lines refer to the previous
     * store's menu. The name taken from the list is later overwritten by the menu's storeName in
     * loadMenu.
     */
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
                isLoading = false,
                error = null,
                successMessage = if (storeName.isNotBlank()) "Predajňa: $storeName" else it.successMessage,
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

    /**
     * Opens a dialog that requires a typed confirmation word; a blank store name is shown as a
     * fixed fallback text.
     */
    fun requestChangeStore() {
        _state.update {
            it.copy(
                changeStoreDialog = ChangeStoreDialogState(
                    currentStoreName = it.storeName.ifBlank { "Neznáma predajňa" },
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

    /**
     * The typed text must equal PosConfig.CHANGE_STORE_CONFIRM_WORD after trimming, compared
     * case-sensitively; anything else leaves the dialog open. On a match, the saved store is
     * forgotten, menu and cart are wiped, and the picker opens in Change mode.
     */
    fun confirmChangeStore() {
        val dialog = _state.value.changeStoreDialog ?: return
        if (dialog.confirmText.trim() != PosConfig.CHANGE_STORE_CONFIRM_WORD) return
        val userId = config.userId ?: return
        config.clearSavedStoreForUser(userId)
        _state.update {
            it.copy(
                storeName = "",
                categories = emptyList(),
                activeCategoryId = null,
                cart = emptyList(),
                changeStoreDialog = null,
            )
        }
        loadAvailableStores(StorePickerMode.Change)
    }


    /**
     * Without a store this redirects to the store picker. Otherwise ping sets the online flag, the
     * menu loads with a new client that is closed afterwards, and activeCategoryId resets to the
     * first category on every successful load.
     */
    fun loadMenu() {
        val storeId = config.storeId
        if (storeId.isNullOrBlank()) {
            loadAvailableStores()
            return
        }
        scope.launch {
            _state.update {
                it.copy(
                    isLoading = true,
                    error = null,
                )
            }
            val api = createApiClient()
            val online = api.ping()
            val menuResult = runCatching { api.getMenu(storeId) }
            menuResult.onSuccess { menu ->
                val categories = groupMenuItems(menu.items)
                _state.update {
                    it.copy(
                        isLoading = false,
                        storeName = menu.storeName,
                        currency = menu.currency,
                        categories = categories,
                        activeCategoryId = categories.firstOrNull()?.id,
                        isOnline = online,
                        pendingOfflineCount = offlineQueue.count(),
                    )
                }
            }
            menuResult.onFailure { throwable ->
                val message = throwable.message.orEmpty()
                // A message containing "403" or "authorized" (which also matches "unauthorized")
                // is treated as lost access to this store: the saved store is cleared and the
                // picker reloads instead of an error being shown.
                if (message.contains("403", ignoreCase = true) ||
                    message.contains("authorized", ignoreCase = true)
                ) {
                    api.close()
                    config.userId?.let { config.clearSavedStoreForUser(it) }
                    loadAvailableStores()
                    return@launch
                }
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = message.ifBlank { "Menu sa nepodarilo načítať" },
                        isOnline = false,
                        pendingOfflineCount = offlineQueue.count(),
                    )
                }
            }
            api.close()
        }
    }

    /**
     * Ignored while an order is being sent. A still-visible confirmation is dismissed first, so
     * tapping an item starts the next order. Items with choice groups go through the dialog; all
     * others are added directly.
     */
    fun addToCart(menuItemId: String) {
        if (_state.value.isSubmittingOrder) return
        beginNewOrderIfShowingConfirmation()
        val item = _state.value.categories.flatMap { it.items }.find { it.id == menuItemId } ?: return
        if (item.choiceGroups.isNotEmpty()) {
            _state.update {
                it.copy(choiceDialog = ChoiceDialogState(item))
            }
            return
        }
        addSimpleLine(item.id, item.name, item.price.toDoubleOrNull() ?: return, emptyList())
    }

    fun closeChoiceDialog() {
        _state.update { it.copy(choiceDialog = null) }
    }

    /**
     * Updates one group's selection in the open dialog, keying options by menuItemId with
     * productId as the fallback. With maxSelect 1 the option toggles and replaces the previous
     * pick. Otherwise a tap removes an option already chosen, or adds one while below the limit.
     * For example, with maxSelect 2 and two chosen, a third tap is ignored.
     */
    fun toggleChoiceOption(group: ChoiceGroupDto, option: ChoiceOptionDto) {
        _state.update { state ->
            val dialog = state.choiceDialog ?: return@update state
            val choice = CartChoice(
                group.id,
                group.label,
                option.menuItemId,
                option.productId,
                option.name,
            )
            val current = dialog.selected[group.id]?.toMutableList() ?: mutableListOf()
            val optionKey = option.menuItemId ?: option.productId
            val exists = current.any { (it.menuItemId ?: it.productId) == optionKey }
            val updated = when {
                group.maxSelect == 1 -> if (exists) emptyList() else listOf(choice)
                exists -> current.filterNot { (it.menuItemId ?: it.productId) == optionKey }
                current.size < group.maxSelect -> current + choice
                else -> current
            }
            state.copy(choiceDialog = dialog.copy(selected = dialog.selected + (group.id to updated)))
        }
    }

    /**
     * Adds the item with the picks from all groups flattened into one list; empty groups
     * contribute nothing. The dialog closes only after the line is added, so it stays open if the
     * price cannot be parsed.
     */
    fun confirmChoiceDialog() {
        if (_state.value.isSubmittingOrder) return
        beginNewOrderIfShowingConfirmation()
        val dialog = _state.value.choiceDialog ?: return
        val item = dialog.item
        val selectedChoices = dialog.selected.values.flatten()
        addSimpleLine(item.id, item.name, item.price.toDoubleOrNull() ?: return, selectedChoices)
        _state.update { it.copy(choiceDialog = null) }
    }

    /**
     * Adds delta to a single line, and a result of zero or below removes it. For example, quantity
     * 1 with delta -1 gives 0, so the line is dropped. An unknown lineId leaves the cart
     * unchanged.
     */
    fun changeQuantity(lineId: String, delta: Int) {
        _state.update { state ->
            val updated = state.cart.mapNotNull { line ->
                if (line.lineId != lineId) return@mapNotNull line
                val next = line.quantity + delta
                if (next <= 0) null else line.copy(quantity = next)
            }
            state.copy(cart = updated)
        }
    }

    /**
     * Also resets isSubmittingOrder and the error along with the cart.
     */
    fun clearCart() {
        _state.update { it.copy(cart = emptyList(), isSubmittingOrder = false, error = null) }
    }

    /**
     * Resets the customer, cart and delivery parts of the form for the next order. Menu, store,
     * order type, payment method, table number and note are kept.
     */
    fun dismissOrderConfirmation() {
        _state.update {
            it.copy(
                error = null,
                cart = emptyList(),
                orderConfirmation = null,
                customerName = "",
                customerPhone = "",
                selectedCustomerId = null,
                selectedCustomerBalance = null,
                deliveryAddress = null,
                deliveryDistanceKm = null,
                deliveryFee = null,
                deliveryFeeLoading = false,
                deliveryFeeMessage = null,
                customerAddresses = emptyList(),
                customerAddressesLoading = false,
                customerAddressesExpanded = false,
                cartPanelMode = CartPanelMode.Checkout,
                customerLookupLoading = false,
                customerLookupResults = emptyList(),
            )
        }
    }

    /** While an order confirmation is still showing, starts a new order and keeps the loaded menu. */
    private fun beginNewOrderIfShowingConfirmation() {
        if (_state.value.orderConfirmation == null) return
        dismissOrderConfirmation()
    }

    /**
     * Guards before sending: a store is required; an empty cart shows an error; a running submit
     * or a visible confirmation turns the tap into a no-op; DELIVERY needs an address.
     */
    fun submitOrder() {
        val current = _state.value
        val storeId = config.storeId
        if (storeId.isNullOrBlank()) {
            _state.update { it.copy(error = "Najprv vyberte predajňu") }
            return
        }
        if (current.cart.isEmpty() || current.isSubmittingOrder || current.orderConfirmation != null) {
            if (current.cart.isEmpty()) {
                _state.update { it.copy(error = "Košík je prázdny") }
            }
            return
        }

        if (current.orderType == OrderType.DELIVERY && current.deliveryAddress == null) {
            _state.update { it.copy(error = "Zadajte adresu doručenia") }
            return
        }

        // The request is built from state at tap time, before the launch, so edits made while
        // sending change neither what is sent nor what is queued offline.
        val request = buildCreateOrderRequest(current)
        val snapshot = OrderFormSnapshot(
            cart = current.cart,
            customerName = current.customerName,
            customerPhone = current.customerPhone,
            selectedCustomerId = current.selectedCustomerId,
            selectedCustomerBalance = current.selectedCustomerBalance,
            tableNumber = current.tableNumber,
            note = current.note
        )
        _state.update {
            it.copy(
                isSubmittingOrder = true,
                error = null,
                successMessage = null
            )
        }

        // On success the receipt is printed from the snapshot lines. A confirmation with the
        // server's order number then stays up until it is dismissed or the next item is added.
        scope.launch {
            submitOrderRequest(request)
                .onSuccess { response ->
                    printReceipt(
                        ReceiptData(
                            storeName = current.storeName,
                            order = response,
                            lines = snapshot.cart,
                            paymentMethod = current.paymentMethod,
                            customerName = snapshot.customerName,
                            note = snapshot.note,
                            currency = current.currency
                        )
                    )
                    _state.update {
                        it.copy(
                            isSubmittingOrder = false,
                            orderConfirmation = OrderConfirmation(
                                orderNumber = response.orderNumber,
                                message = "Objednávka odoslaná"
                            ),
                            pendingOfflineCount = offlineQueue.count()
                        )
                    }
                }
                .onFailure { error ->
                    if (isNetworkError(error)) {
                        // A transport failure queues the same request for this store. The
                        // confirmation carries no order number, and its message includes the queue
                        // size after enqueueing.
                        offlineQueue.enqueue(storeId, request)
                        _state.update {
                            it.copy(
                                isSubmittingOrder = false,
                                orderConfirmation = OrderConfirmation(
                                    orderNumber = null,
                                    message = "Server nedostupný — objednávka uložená offline (${offlineQueue.count()})"
                                ),
                                isOnline = false,
                                pendingOfflineCount = offlineQueue.count()
                            )
                        }
                    } else {
                        // Put the submitted form back so the order can be retried.
                        _state.update {
                            it.copy(
                                isSubmittingOrder = false,
                                error = error.message
                                    ?: "Objednávku sa nepodarilo odoslať",
                                cart = snapshot.cart,
                                customerName = snapshot.customerName,
                                customerPhone = snapshot.customerPhone,
                                selectedCustomerId = snapshot.selectedCustomerId,
                                selectedCustomerBalance = snapshot.selectedCustomerBalance,
                                tableNumber = snapshot.tableNumber,
                                note = snapshot.note
                            )
                        }
                    }
                }
        }
    }

    /**
     * Sends queued orders one at a time, in the order list() returns them. Each success is removed
     * immediately; the first failure stops the loop and leaves that order and the ones after it
     * queued.
     */
    fun flushOfflineQueue(showSuccess: Boolean = true) {
        if (offlineQueue.count() == 0) return
        scope.launch {
            if (!sessionManager.ensureAccessToken()) {
                // Only a user-started flush redirects to login when the token is invalid; a
                // background flush just gives up.
                if (showSuccess) handleSessionExpired()
                return@launch
            }
            _state.update { it.copy(isLoading = true) }
            var sent = 0
            var lastError: String? = null
            for (pending in offlineQueue.list()) {
                val result = sessionManager.withOrderApi { api ->
                    api.flushPendingOrder(pending)
                }
                if (result.isSuccess) {
                    offlineQueue.remove(pending.id)
                    sent++
                } else {
                    lastError = result.exceptionOrNull()?.message
                    break
                }
            }
            // isOnline becomes true after any sent order and otherwise keeps its value; the last
            // failure message replaces the error. For example, with 3 queued and the second
            // failing: sent = 1 and two remain, so pendingOfflineCount is 2.
            _state.update {
                it.copy(
                    isLoading = false,
                    isOnline = sent > 0 || it.isOnline,
                    successMessage = if (showSuccess && sent > 0) {
                        "Odoslané offline objednávky: $sent"
                    } else it.successMessage,
                    error = lastError ?: it.error,
                    pendingOfflineCount = offlineQueue.count()
                )
            }
        }
    }

    fun dismissMessage() = _state.update { it.copy(error = null, successMessage = null) }

    fun dismissError() = _state.update { it.copy(error = null) }

    /**
     * Merges into an existing line when cartLineId gives the same id for this item and choice
     * list, adding 1 to its quantity. Otherwise a new line with quantity 1 is appended, named by
     * buildCartLineName.
     */
    private fun addSimpleLine(
        menuItemId: String,
        baseName: String,
        unitPrice: Double,
        choices: List<CartChoice>,
    ) {
        val lineId = cartLineId(menuItemId, choices)
        val lineName = buildCartLineName(baseName, choices)
        _state.update { s ->
            val existing = s.cart.find { it.lineId == lineId }
            val cart = if (existing != null) {
                s.cart.map { line ->
                    if (line.lineId == lineId) line.copy(quantity = line.quantity + 1) else line
                }
            } else {
                s.cart + CartLine(
                    lineId = lineId,
                    menuItemId = menuItemId,
                    name = lineName,
                    unitPrice = unitPrice,
                    quantity = 1,
                    choices = choices,
                )
            }
            s.copy(error = null, cart = cart)
        }
    }

    /**
     * Sends the order through a new client. If the first attempt fails with an auth-looking
     * message, the token is refreshed and the request is sent exactly once more. A failed refresh
     * returns the first failure.
     */
    private suspend fun submitOrderRequest(request: CreateOrderRequest): Result<OrderResponse> {
        val storeId = config.storeId ?: return Result.failure(IllegalStateException("Chýba predajňa"))
        if (!sessionManager.ensureAccessToken()) {
            return Result.failure(ApiException("Chýba prihlásenie"))
        }
        // config.accessToken is read after ensureAccessToken, so a token renewed by that call is
        // the one used.
        var api = OrderApiClient(config.apiBaseUrl, config.accessToken)
        var result = runCatching { api.placePosOrder(storeId, request) }
        // On an auth failure, refresh the token and retry once.
        if (result.isFailure && isAuthError(result.exceptionOrNull())) {
            api.close()
            if (!sessionManager.refreshAccessToken()) {
                api.close()
                return result
            }
            // A new client is created so it is built with the token read after the refresh.
            api = OrderApiClient(config.apiBaseUrl, config.accessToken)
            result = runCatching { api.placePosOrder(storeId, request) }
        }
        api.close()
        return result
    }

    /**
     * Maps state to the request: blank text becomes null, and type-specific fields are sent only
     * for their type. For example, DINE_IN with table " " sends no table, and DELIVERY with table
     * "5" also sends none, because the table goes out only for DINE_IN.
     */
    private fun buildCreateOrderRequest(s: PosUiState) = CreateOrderRequest(
        type = s.orderType,
        customerId = s.selectedCustomerId,
        paymentMethod = s.paymentMethod,
        customerName = s.customerName.takeIf { it.isNotBlank() },
        customerPhone = s.customerPhone.takeIf { it.isNotBlank() },
        note = s.note.takeIf { it.isNotBlank() },
        tableNumber = s.tableNumber.takeIf { s.orderType == OrderType.DINE_IN && it.isNotBlank() },
        deliveryAddress = s.deliveryAddress?.address?.takeIf {
            s.orderType == OrderType.DELIVERY && it.isNotBlank()
        },
        deliveryDistanceKm = s.deliveryDistanceKm?.takeIf { s.orderType == OrderType.DELIVERY },
        deliveryFee = s.deliveryFee?.takeIf { s.orderType == OrderType.DELIVERY },
        deliveryLatitude = s.deliveryAddress?.latitude?.takeIf { s.orderType == OrderType.DELIVERY },
        deliveryLongitude = s.deliveryAddress?.longitude?.takeIf { s.orderType == OrderType.DELIVERY },
        items = s.cart.map { item ->
            OrderItemRequest(
                menuItemId = item.menuItemId,
                quantity = item.quantity,
                choices = item.choices.map { it.toOrderChoiceRequest() },
            )
        },
    )

    /**
     * Mirrors config into the settings fields; a blank stored email leaves the typed email in
     * place.
     */
    private fun refreshSettingsInState() {
        _state.update { s ->
            s.copy(
                email = config.staffEmail?.takeIf { it.isNotBlank() } ?: s.email,
                settingsApiUrl = config.apiBaseUrl,
                settingsCallBridgeEnabled = config.callBridgeEnabled,
                callBridgeSupported = CallBridgePlatform.isSupported,
            )
        }
    }

    /**
     * Restarts incoming-call loading. Existing realtime and polling are stopped first so repeated
     * calls do not stack. An immediate load runs, then a realtime subscription whose callback
     * triggers loads and the 2-second poll both keep running.
     */
    private fun startIncomingCallsPipeline() {
        if (!config.hasSession() || config.storeId.isNullOrBlank()) return
        stopIncomingCallsRealtimeOnly()
        stopIncomingCallsPolling()
        loadIncomingCalls()
        val storeId = config.storeId ?: return
        incomingCallsRealtimeJob = SupabaseIncomingCallsRealtime(
            baseUrl = config.supabaseUrl,
            anonKey = config.supabaseAnonKey,
            accessTokenProvider = { config.accessToken ?: "" },
            storeId = storeId,
            scope = scope,
        ).start { loadIncomingCalls() }
        startIncomingCallsPolling()
    }

    private fun stopIncomingCallsRealtimeOnly() {
        incomingCallsRealtimeJob?.cancel()
        incomingCallsRealtimeJob = null
    }

    /**
     * The full stop used on logout and session expiry; the list is emptied so calls from the old
     * session are no longer shown.
     */
    private fun stopIncomingCallsPipeline() {
        stopIncomingCallsRealtimeOnly()
        stopIncomingCallsPolling()
        _state.update { s ->
            s.copy(
                incomingCalls = emptyList(),
            )
        }
    }


    /**
     * Fetches the newest 8 calls for the store while holding the mutex. A null list is treated as
     * a possibly expired token: the token is refreshed once and the request retried with a new
     * client. If the result is still null, the previous list stays; otherwise it is replaced.
     */
    private fun loadIncomingCalls() {
        val storeId = config.storeId ?: return
        if (!config.hasSession()) return
        scope.launch {
            incomingCallsLoadMutex.withLock {
                if (!sessionManager.ensureAccessToken()) return@withLock
                val token = config.accessToken ?: return@withLock
                var client = IncomingCallsClient(config.supabaseUrl, config.supabaseAnonKey, token)
                try {
                    var list = client.listCalls(storeId, 8)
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

    /**
     * Turns the platform call bridge and call-log sync on or off to match config. Turning on needs
     * the enabled flag, a session and a store. Otherwise both are stopped synchronously; with all
     * three, the switch-on runs in a coroutine.
     */
    private fun syncCallBridgeService() {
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
                // The bindings receive providers instead of a fixed token, so the bridge reads the
                // current access token each time and can request a refresh through
                // refreshCallBridgeAccessToken.
                CallBridgePlatform.applyEnabled(
                    enabled = true,
                    bindings = CallBridgeBindings(
                        apiBaseUrl = config.apiBaseUrl,
                        storeId = config.storeId.orEmpty(),
                        accessTokenProvider = { config.accessToken ?: "" },
                        refreshAccessToken = { refreshCallBridgeAccessToken() },
                        deviceId = config.deviceId,
                    ),
                )
                startCallLogSync()
            }
        }
    }

    // Načítava prichádzajúce hovory každé 2 s, kým je korutina aktívna.
    private fun startIncomingCallsPolling() {
        // Any previous loop is cancelled before the session and store check, so a call without a
        // store still stops old polling. The loop does not wait for each load, since
        // loadIncomingCalls launches its own coroutine, and the mutex makes overlapping loads run
        // in turn.
        incomingCallsPollJob?.cancel()
        if (!config.hasSession() || config.storeId.isNullOrBlank()) return
        incomingCallsPollJob = scope.launch {
            while (isActive) {
                loadIncomingCalls()
                delay(2_000)
            }
        }
    }

    private fun stopIncomingCallsPolling() {
        incomingCallsPollJob?.cancel()
        incomingCallsPollJob = null
    }

    /**
     * Holds the form fields that submitOrder writes back after a non-network failure; delivery
     * fields and payment method are not included.
     */
    private data class OrderFormSnapshot(
        val cart: List<CartLine>,
        val customerName: String,
        val customerPhone: String,
        val selectedCustomerId: String?,
        val selectedCustomerBalance: Int?,
        val tableNumber: String,
        val note: String,
    )

    /**
     * Every call creates a new client, which the caller must close.
     */
    private fun createApiClient(): OrderApiClient =
        OrderApiClient(baseUrl = config.apiBaseUrl, accessToken = config.accessToken)

    /**
     * Runs only on supported platforms and with a store. postCall and patchCall each build a
     * short-lived client with a checked token and close it in finally. Without a usable session
     * they return null and false respectively, and onSynced refreshes the visible call list.
     */
    private fun startCallLogSync() {
        if (!CallBridgePlatform.isSupported) return
        val storeId = config.storeId ?: return
        CallLogSyncPlatform.start(
            scope = scope,
            postCall = { phone, status ->
                val client = incomingCallsClientOrNull() ?: return@start null
                try {
                    client.createCall(
                        storeId = storeId,
                        phone = phone,
                        status = parseIncomingCallStatus(status),
                        deviceId = config.deviceId,
                    )
                } finally {
                    client.close()
                }
            },
            patchCall = { callId, status ->
                val client = incomingCallsClientOrNull() ?: return@start false
                try {
                    client.updateCall(callId, parseIncomingCallStatus(status))
                } finally {
                    client.close()
                }
            },
            onSynced = { loadIncomingCalls() },
        )
    }

    /**
     * Matching is case-insensitive, and unknown values fall back to RINGING: "missed" maps to
     * MISSED, while "busy" becomes RINGING.
     */
    private fun parseIncomingCallStatus(raw: String) =
        when (raw.uppercase()) {
            "MISSED" -> IncomingCallStatus.MISSED
            "ENDED" -> IncomingCallStatus.ENDED
            "ACTIVE" -> IncomingCallStatus.ACTIVE
            else -> IncomingCallStatus.RINGING
        }

    /**
     * Same shutdown as logout, but it shows a re-login hint and prefers the stored staff email
     * over the typed one. The email is captured before the session is cleared.
     */
    private fun handleSessionExpired() {
        stopIncomingCallsPipeline()
        CallLogSyncPlatform.stop()
        CallBridgePlatform.applyEnabled(false, null)
        val email = (config.staffEmail ?: "").ifBlank { _state.value.email }
        config.clearSession()
        // Replace the whole state with a fresh login screen; only the e-mail, API URL and offline count carry over.
        _state.update {
            PosUiState(
                screen = PosScreen.Login,
                error = "Zadajte heslo — stačí raz za smenu",
                email = email,
                settingsApiUrl = config.apiBaseUrl,
                pendingOfflineCount = offlineQueue.count(),
            )
        }
    }

    /**
     * Precedence matters: `&&` binds tighter than `||`, so only the "connect" check on the error's
     * own message excludes an ApiException (a server's answer, not a transport failure such as
     * "Connection refused"). "timeout", "unresolved" and "network" match any throwable, and the
     * cause's message is matched for "connect" case-insensitively.
     */
    private fun isNetworkError(error: Throwable): Boolean {
        // For example, a plain exception with "Connection refused" gives true; an ApiException
        // whose only match is "connect" in its own message, with no cause mentioning it, gives
        // false; any error mentioning "timeout" gives true.
        val message = (error.message ?: "").lowercase()
        return error !is ApiException && message.contains("connect") ||
            message.contains("timeout") ||
            message.contains("unresolved") ||
            message.contains("network") ||
            (error.cause?.message ?: "").contains("connect", ignoreCase = true)
    }

    /**
     * A null error or message gives false. Matching is by substring, so any message containing
     * "jwt" or "unauthorized" triggers the single retry in submitOrderRequest.
     */
    private fun isAuthError(error: Throwable?): Boolean {
        val text = error?.message ?: ""
        return text.contains("jwt", ignoreCase = true) ||
            text.contains("unauthorized", ignoreCase = true) ||
            text.contains("authentication", ignoreCase = true) ||
            text.contains("prihlás", ignoreCase = true)
    }

    /**
     * Filters out failures that only reflect a cancelled coroutine. An exception whose cause is a
     * CancellationException, or whose message contains "StandaloneCoroutine", counts as
     * cancellation; a timeout message does not.
     */
    internal fun Throwable.shouldIgnoreAsCancellation(): Boolean {
        if (this is CancellationException) return true
        if (cause is CancellationException) return true
        val message = message ?: ""
        return message.contains("coroutine was cancelled", ignoreCase = true) ||
            message.contains("StandaloneCoroutine", ignoreCase = true)
    }
}
