package sk.galderen.pos.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sk.galderen.pos.api.ApiException
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.auth.StaffSessionManager
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.CartLine
import sk.galderen.pos.model.OrderConfirmation
import sk.galderen.pos.model.PosUiState
import sk.galderen.pos.offline.OfflineOrderQueue
import sk.galderen.pos.print.ReceiptData
import sk.galderen.pos.print.printReceipt

class PosViewModel(
    private val config: PosConfig,
    private val scope: CoroutineScope,
    val sessionManager: StaffSessionManager = StaffSessionManager(),
    private val offlineQueue: OfflineOrderQueue = OfflineOrderQueue()
) {
    private val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state.asStateFlow()

    fun submitOrder() {
        val current = _state.value
        val storeId = config.storeId
        if (storeId.isNullOrBlank()) {
            _state.update { it.copy(error = "Najprv vyberte predajňu") }
            return
        }
        // A second tap while a submit is in flight or while a confirmation is still shown is
        // ignored silently. Only an empty cart reports an error.
        if (current.cart.isEmpty() || current.isSubmittingOrder || current.orderConfirmation != null) {
            if (current.cart.isEmpty()) {
                _state.update { it.copy(error = "Košík je prázdny") }
            }
            return
        }

        // Only delivery orders need an address; other order types pass with a null address.
        if (current.orderType == OrderType.DELIVERY && current.deliveryAddress == null) {
            _state.update { it.copy(error = "Zadajte adresu doručenia") }
            return
        }

        val request = buildCreateOrderRequest(current)
        // Captured before launching so that a non-network failure can restore exactly the form
        // that was sent. This overwrites any edits made in the meantime.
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

        scope.launch {
            submitOrderRequest(request)
                .onSuccess { response ->
                    printReceipt(
                        ReceiptData(
                            storeName = current.storeName,
                            order = response,
                            lines = snapshot.cart,
                            method = current.paymentMethod,
                            customerName = snapshot.customerName,
                            note = snapshot.note,
                            currency = current.currency
                        )
                    )
                    // The receipt is printed before the confirmation is set, and the pending count
                    // is refreshed from the queue.
                    _state.update {
                        it.copy(
                            isSubmittingOrder = false,
                            orderConfirmation = OrderConfirmation(
                                orderNumber = response.orderNumber,
                                message = "Objednávka odoslaná"
                            ),
                            pendingOfflineOrders = offlineQueue.count()
                        )
                    }
                }
                .onFailure { error ->
                    if (isNetworkError(error)) {
                        // Uses the storeId read at submit time, so the queued order keeps its
                        // store even if the config changes before the flush. The confirmation has
                        // no order number because the server never assigned one.
                        offlineQueue.enqueue(storeId, request)
                        _state.update {
                            it.copy(
                                isSubmittingOrder = false,
                                orderConfirmation = OrderConfirmation(
                                    orderNumber = null,
                                    message = "Server nedostupný — objednávka uložená offline (${offlineQueue.count()})"
                                ),
                                isOnline = false,
                                pendingOfflineOrders = offlineQueue.count()
                            )
                        }
                    } else {
                        // Put the submitted form back so the order can be retried.
                        _state.update {
                            it.copy(
                                isSubmittingOrder = false,
                                error = (error as? ApiException)?.message
                                    ?: error.message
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

    fun flushOfflineQueue(showSuccess: Boolean = true) {
        // With an empty queue this returns without launching a coroutine or touching the loading
        // flag.
        if (offlineQueue.count() == 0) return
        scope.launch {
            // Without a token nothing is sent. A background flush (showSuccess = false) stops
            // quietly instead of reporting an expired session.
            if (!sessionManager.ensureAccessToken()) {
                if (showSuccess) handleSessionExpired()
                return@launch
            }
            _state.update { it.copy(isLoading = true) }
            var sent = 0
            var lastError: String? = null
            // Orders go out in list order, and each is removed only after it succeeds. The first
            // failure stops the loop, so later orders stay queued and none is sent twice.
            for (pending in offlineQueue.list()) {
                val result = sessionManager.withOrderApi { api ->
                    api.createOrder(pending.storeId, pending.order)
                }
                if (result.isSuccess) {
                    offlineQueue.remove(pending.id)
                    sent++
                } else {
                    lastError = (result.exceptionOrNull() as? ApiException)?.message
                        ?: result.exceptionOrNull()?.message
                    break
                }
            }
            // isOnline is only raised here, never lowered. A failure without a message leaves the
            // previous error shown. Example: with 3 queued and the second failing, sent = 1 and
            // the pending count becomes 2.
            _state.update {
                it.copy(
                    isLoading = false,
                    isOnline = sent > 0 || it.isOnline,
                    successMessage = if (showSuccess && sent > 0) {
                        "Odoslané offline objednávky: $sent"
                    } else it.successMessage,
                    error = lastError ?: it.error,
                    pendingOfflineOrders = offlineQueue.count()
                )
            }
        }
    }

    fun dismissMessage() = _state.update { it.copy(error = null, successMessage = null) }

    fun dismissError() = _state.update { it.copy(error = null) }

    private data class OrderFormSnapshot(
        val cart: List<CartLine>,
        val customerName: String?,
        val customerPhone: String?,
        val selectedCustomerId: String?,
        val selectedCustomerBalance: Int?,
        val tableNumber: String?,
        val note: String?
    )
}
