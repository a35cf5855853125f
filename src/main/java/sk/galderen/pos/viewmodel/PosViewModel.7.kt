package sk.galderen.pos.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sk.galderen.pos.api.ApiException
import sk.galderen.pos.api.ChoiceGroupDto
import sk.galderen.pos.api.ChoiceOptionDto
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.CartChoice
import sk.galderen.pos.model.CartPanelMode
import sk.galderen.pos.model.ChoiceDialogState
import sk.galderen.pos.model.PosUiState
import sk.galderen.pos.model.groupMenuItems
import sk.galderen.pos.offline.OfflineOrderQueue

/** Local POS / cashier flows. */
class PosViewModel(
    private val config: PosConfig,
    private val offlineQueue: OfflineOrderQueue,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later loads can still
     * start.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val _state = MutableStateFlow(PosUiState())
    val state: StateFlow<PosUiState> = _state

    fun loadMenu() {
        val storeId = config.storeId
        // With no store chosen there is no menu to fetch, so the store picker is loaded instead.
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
            // The ping result is shown only when the menu loads; a failed load always shows the
            // network as offline.
            val network = api.ping()
            val menuResult = runCatching { api.getMenu(storeId) }
            menuResult.onSuccess { menu ->
                val categories = groupMenuItems(menu.items)
                _state.update {
                    it.copy(
                        isLoading = false,
                        storeName = menu.storeName,
                        currency = menu.currency,
                        categories = categories,
                        selectedCategoryId = categories.firstOrNull()?.id,
                        networkOnline = network,
                        offlineQueueSize = offlineQueue.count(),
                    )
                }
            }
            menuResult.onFailure { throwable ->
                val message = (throwable as? ApiException)?.message ?: throwable.message.orEmpty()
                // Authorization failures are recognised only by "403" or "authorized" in the
                // message text; the saved store for this user is dropped and the store list is
                // shown instead of an error.
                if (message.contains("403", ignoreCase = true) ||
                    message.contains("authorized", ignoreCase = true)
                ) {
                    // The api is closed here because return@launch skips the close at the end of
                    // the coroutine.
                    api.close()
                    config.userId?.let { config.clearSavedStoreForUser(it) }
                    loadAvailableStores()
                    return@launch
                }
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = message.ifBlank { "Menu sa nepodarilo načítať" },
                        networkOnline = false,
                        offlineQueueSize = offlineQueue.count(),
                    )
                }
            }
            api.close()
        }
    }

    fun addToCart(menuItemId: String) {
        // Cart edits are ignored while an order is being submitted.
        if (_state.value.isSubmittingOrder) return
        // The confirmed order is cleared first so the new item starts a fresh cart.
        beginNewOrderIfShowingConfirmation()
        val item = _state.value.categories.flatMap { it.items }.find { it.id == menuItemId } ?: return
        if (item.choiceGroups.isNotEmpty()) {
            _state.update {
                it.copy(choiceDialog = ChoiceDialogState(item))
            }
            return
        }
        // An item whose price does not parse is not added.
        addSimpleLine(item.id, item.name, item.price.toDoubleOrNull() ?: return, emptyList())
    }

    fun closeChoiceDialog() {
        _state.update { it.copy(choiceDialog = null) }
    }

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
            // Options are matched by menuItemId, falling back to productId when it is null.
            val exists = current.any { (it.menuItemId ?: it.productId) == optionKey }
            val updated = when {
                // With maxSelect 1, tapping the selected option clears it and tapping another
                // replaces it.
                group.maxSelect == 1 -> if (exists) emptyList() else listOf(choice)
                exists -> current.filterNot { (it.menuItemId ?: it.productId) == optionKey }
                // Once the group is full, new options are ignored; with maxSelect 2 and two
                // picked, a third tap changes nothing.
                current.size < group.maxSelect -> current + choice
                else -> current
            }
            state.copy(choiceDialog = dialog.copy(selected = dialog.selected + (group.id to updated)))
        }
    }

    fun confirmChoiceDialog() {
        if (_state.value.isSubmittingOrder) return
        beginNewOrderIfShowingConfirmation()
        val dialog = _state.value.choiceDialog ?: return
        val item = dialog.item
        val selectedChoices = dialog.selected.values.flatten()
        // If the price does not parse, this returns early and the dialog stays open.
        addSimpleLine(item.id, item.name, item.price.toDoubleOrNull() ?: return, selectedChoices)
        _state.update { it.copy(choiceDialog = null) }
    }

    fun changeQuantity(lineId: String, delta: Int) {
        _state.update { state ->
            val updated = state.cart.mapNotNull { line ->
                if (line.lineId != lineId) return@mapNotNull line
                val next = line.quantity + delta
                // A line whose quantity would reach zero or below is removed; quantity 1 with
                // delta -1 drops it.
                if (next <= 0) null else line.copy(quantity = next)
            }
            state.copy(cart = updated)
        }
    }

    fun clearCart() {
        _state.update { it.copy(cart = emptyList(), isSubmittingOrder = false, checkoutError = null) }
    }

    fun dismissOrderConfirmation() {
        _state.update {
            it.copy(
                checkoutError = null,
                cart = emptyList(),
                orderConfirmation = null,
                customerName = "",
                customerPhone = "",
                customerCity = null,
                deliveryAreas = emptyList(),
                deliveryAreasError = null,
                selectedDeliveryAreaId = "",
                customerStreet = "",
                customerHouseNumber = "",
                cartPanelMode = CartPanelMode.Checkout,
                selectedMealDeal = null,
                mealDealDraft = null,
                mealDealError = null,
                isMealDealPickerOpen = false,
                mealDealSelections = emptyList(),
                isLookingUpCustomer = false,
                customerSuggestions = emptyList(),
            )
        }
    }

    /** While an order confirmation is still showing, starts a new order and keeps the loaded menu. */
    private fun beginNewOrderIfShowingConfirmation() {
        if (_state.value.orderConfirmation == null) return
        dismissOrderConfirmation()
    }
}
