package sk.galderen.pos.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import sk.galderen.pos.api.ApiException
import sk.galderen.pos.api.CreateOrderRequest
import sk.galderen.pos.api.OrderApiClient
import sk.galderen.pos.api.OrderItemRequest
import sk.galderen.pos.api.OrderResponse
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.auth.StaffSessionManager
import sk.galderen.pos.callbridge.CallBridgePlatform
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.CartChoice
import sk.galderen.pos.model.CartLine
import sk.galderen.pos.model.PosUiState
import sk.galderen.pos.model.buildCartLineName
import sk.galderen.pos.model.cartLineId
import sk.galderen.pos.model.toOrderChoiceRequest
import sk.galderen.pos.realtime.SupabaseIncomingCallsRealtime

/**
 * Holds the POS screen state and runs order submission and the incoming-calls feed for the
 * configured store.
 */
class PosViewModel(
    private val config: PosConfig,
    private val sessionManager: StaffSessionManager,
) {
    private val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var incomingCallsRealtimeJob: Job? = null

    private fun addSimpleLine(
        menuItemId: String,
        baseName: String,
        unitPrice: Double,
        choices: List<CartChoice>,
    ) {
        // The line id comes from the item and its choices, so the same item with the same choices
        // raises the quantity, while different choices make a separate line.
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
                    price = unitPrice,
                    quantity = 1,
                    choices = choices,
                )
            }
            // Adding to the cart clears any shown error.
            s.copy(error = null, cart = cart)
        }
    }

    /**
     * Fails without a request when no store is set or no access token can be obtained.
     */
    private suspend fun submitOrderRequest(request: CreateOrderRequest): Result<OrderResponse> {
        val storeId = config.storeId ?: return Result.failure(IllegalStateException("Chýba predajňa"))
        if (!sessionManager.ensureAccessToken()) {
            return Result.failure(ApiException("Chýba prihlásenie"))
        }
        var api = OrderApiClient(config.apiBaseUrl, config.accessToken)
        var result = runCatching { api.placePosOrder(storeId, request) }
        // On an auth failure, refresh the token and retry once.
        if (result.isFailure && isAuthError(result.exceptionOrNull())) {
            api.close()
            if (!sessionManager.refreshAccessToken()) {
                api.close()
                return result
            }
            api = OrderApiClient(config.apiBaseUrl, config.accessToken)
            result = runCatching { api.placePosOrder(storeId, request) }
        }
        api.close()
        return result
    }

    /**
     * Blank text fields are sent as null, and table or delivery fields are sent only for the
     * matching order type, so leftovers from another type are dropped.
     */
    private fun buildCreateOrderRequest(s: PosUiState) = CreateOrderRequest(
        order_type = s.orderType,
        customer_id = s.selectedCustomerId,
        payment_method = s.paymentMethod,
        customer_name = s.customerName.takeIf { it.isNotBlank() },
        customer_phone = s.customerPhone.takeIf { it.isNotBlank() },
        note = s.note.takeIf { it.isNotBlank() },
        table_number = s.tableNumber.takeIf { s.orderType == OrderType.DINE_IN && it.isNotBlank() },
        delivery_address = s.deliveryAddress?.address?.takeIf {
            s.orderType == OrderType.DELIVERY && it.isNotBlank()
        },
        delivery_distance_km = s.deliveryDistanceKm?.takeIf { s.orderType == OrderType.DELIVERY },
        delivery_fee = s.deliveryFee?.takeIf { s.orderType == OrderType.DELIVERY },
        delivery_latitude = s.deliveryAddress?.latitude?.takeIf { s.orderType == OrderType.DELIVERY },
        delivery_longitude = s.deliveryAddress?.longitude?.takeIf { s.orderType == OrderType.DELIVERY },
        items = s.cart.map { item ->
            OrderItemRequest(
                menu_item_id = item.menuItemId,
                quantity = item.quantity,
                choices = item.choices.map { it.toOrderChoiceRequest() },
            )
        },
    )

    private fun refreshSettingsInState() {
        _state.update { s ->
            s.copy(
                email = config.staffEmail?.takeIf { it.isNotBlank() } ?: s.email,
                apiBaseUrl = config.apiBaseUrl,
                callBridgeEnabled = config.callBridgeEnabled,
                callBridgeSupported = CallBridgePlatform.isSupported(),
            )
        }
    }

    private fun startIncomingCallsPipeline() {
        if (!config.hasSession() || config.storeId.isNullOrBlank()) return
        // Stopping both feeds first keeps repeated starts from leaving duplicate subscriptions or
        // polls.
        stopIncomingCallsRealtimeOnly()
        stopIncomingCallsPolling()
        loadIncomingCalls()
        // Read again because the check above does not smart-cast a property of another object.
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

    private fun stopIncomingCallsPipeline() {
        stopIncomingCallsRealtimeOnly()
        stopIncomingCallsPolling()
        _state.update { s ->
            s.copy(
                incomingCalls = emptyList(),
                incomingCallsLoading = false,
            )
        }
    }

}
