/*
 * Holds one immutable snapshot of everything the point-of-sale screen shows: the current screen,
 * login fields, store and menu, cart and checkout choices, delivery fee and address search, store
 * switching, settings, incoming calls and call-bridge devices, and connectivity. The defaults give
 * the starting snapshot: Login screen, nothing loaded, empty cart, takeaway paid in cash, EUR,
 * online with no pending offline items. Being a data class, it offers copy() to derive a changed
 * snapshot and compares by value.
 */
package sk.galderen.pos.model

import sk.galderen.pos.api.CustomerLookupResult
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.api.PaymentMethod
import sk.galderen.pos.api.PlaceSuggestion

/**
 * Several fetched values come paired with their own loading flag, such as customerLookupResults
 * with customerLookupLoading and addressSuggestions with addressSearchLoading, so each request is
 * tracked on its own. Delivery distance and fee are kept as nullable strings, not numbers, and
 * every dialog field defaults to null.
 */
data class PosUiState(
    val screen: PosScreen = PosScreen.Login,
    val isLoading: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null,
    val isSubmittingOrder: Boolean = false,
    val orderConfirmation: OrderConfirmation? = null,

    val email: String = "",
    val password: String = "",

    val storeName: String = "",
    val currency: String = "EUR",

    val categories: List<MenuCategoryUi> = emptyList(),
    val activeCategoryId: String? = null,

    val cart: List<CartLine> = emptyList(),
    val choiceDialog: ChoiceDialogState? = null,

    val orderType: OrderType = OrderType.TAKEAWAY,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val customerName: String = "",
    val customerPhone: String = "",
    val selectedCustomerId: String? = null,
    val customerLookupResults: List<CustomerLookupResult> = emptyList(),
    val customerLookupLoading: Boolean = false,
    val selectedCustomerBalance: Int? = null,
    val tableNumber: String = "",
    val note: String = "",
    val cartPanelMode: CartPanelMode = CartPanelMode.Checkout,

    // Delivery fee calculation
    val deliveryAddress: DeliveryAddressUi? = null,
    val deliveryDistanceKm: String? = null,
    val deliveryFee: String? = null,
    val deliveryFeeLoading: Boolean = false,
    val deliveryFeeMessage: String? = null,

    // Customer saved addresses
    val customerAddresses: List<DeliveryAddressUi> = emptyList(),
    val customerAddressesLoading: Boolean = false,
    val customerAddressesExpanded: Boolean = false,

    // Address search
    val addressSearchQuery: String = "",
    val addressSuggestions: List<PlaceSuggestion> = emptyList(),
    val addressSearchLoading: Boolean = false,
    val addressDetailsLoading: Boolean = false,

    val availableStores: List<StoreOption> = emptyList(),
    val storePickerMode: StorePickerMode = StorePickerMode.Initial,
    val changeStoreDialog: ChangeStoreDialogState? = null,

    val settingsApiUrl: String = "",
    val settingsCallBridgeEnabled: Boolean = false,
    val callBridgeSupported: Boolean = false,

    val incomingCalls: List<IncomingCallUi> = emptyList(),
    val incomingCallsHistoryExpanded: Boolean = false,
    val callBridgeDevices: List<CallBridgeDeviceUi> = emptyList(),
    val callBridgeDevicesLoading: Boolean = false,
    val newCallBridgeTokenDialog: NewCallBridgeTokenDialog? = null,
    val isOnline: Boolean = true,
    val pendingOfflineCount: Int = 0,
)
