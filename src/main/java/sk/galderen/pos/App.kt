/*
 * Renders the whole terminal UI in Compose from a single PosUiState stream. App creates one
 * PosViewModel, whose PosConfig and OfflineOrderQueue share one settings instance. It collects the
 * view model's state and picks one of four screens from state.screen. Each screen only reads state
 * and forwards user input to view-model methods, so every visible change arrives as a new state
 * emission followed by recomposition. Messages, dialogs and the progress bar appear and disappear
 * only through nullable or boolean state fields.
 */
package sk.galderen.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.CartPanelMode
import sk.galderen.pos.model.PosScreen
import sk.galderen.pos.model.PosUiState
import sk.galderen.pos.model.cartTotal
import sk.galderen.pos.model.subtotal
import sk.galderen.pos.model.total
import sk.galderen.pos.offline.OfflineOrderQueue
import sk.galderen.pos.ui.Box66ColorScheme
import sk.galderen.pos.ui.Box66Shapes
import sk.galderen.pos.ui.CartAddressSearchContent
import sk.galderen.pos.ui.CartOrderPaymentOptions
import sk.galderen.pos.ui.ChangeStoreDialog
import sk.galderen.pos.ui.ComboChoiceDialog
import sk.galderen.pos.ui.CustomerPhoneLookupPanel
import sk.galderen.pos.ui.DeliveryAddressRow
import sk.galderen.pos.ui.IncomingCallHistoryPanel
import sk.galderen.pos.ui.OpacityButton
import sk.galderen.pos.ui.OpacityChip
import sk.galderen.pos.ui.OpacityTextField
import sk.galderen.pos.ui.SlideToConfirmButton
import sk.galderen.pos.ui.box66WhiteText
import sk.galderen.pos.ui.box66WhiteTextDim
import sk.galderen.pos.viewmodel.PosViewModel

/**
 * Celé UI terminálu: obrazovka podľa state.screen, jeden view model na celý beh aktivity.
 */
@Composable
fun App() {
    // remember keeps one view model across recompositions. If App leaves the composition, that
    // view model is discarded and the next App builds a new one.
    val viewModel = remember {
        // The same settings object backs both the config and the offline queue, so both read and
        // write one store.
        val settings = createPlatformSettings()
        PosViewModel(PosConfig(settings), OfflineOrderQueue(settings))
    }
    // Each new state value recomposes the composables here that read it, for as long as App stays
    // composed.
    val state by viewModel.state.collectAsState()
    MaterialTheme(colorScheme = Box66ColorScheme, shapes = Box66Shapes) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().systemBarsPadding()) {
                // The progress bar sits above whichever screen is shown, so every screen shows
                // loading the same way.
                if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                when (state.screen) {
                    PosScreen.Login -> LoginScreen(state, viewModel)
                    PosScreen.SelectStore -> SelectStoreScreen(state, viewModel)
                    PosScreen.Pos -> PosMainScreen(state, viewModel)
                    PosScreen.Settings -> SettingsScreen(state, viewModel)
                }
            }
        }
    }
}

@Composable
private fun Messages(state: PosUiState, viewModel: PosViewModel) {
    // An error and a success message can both be visible at once. A single OK button dismisses
    // them through dismissMessage.
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.onErrorContainer) }
    state.successMessage?.let { Text(it, color = box66WhiteTextDim) }
    if (state.error != null || state.successMessage != null) {
        TextButton(onClick = viewModel::dismissMessage) { Text("OK") }
    }
}

@Composable
private fun LoginScreen(state: PosUiState, viewModel: PosViewModel) {
    Column(
        Modifier.padding(24.dp).widthIn(max = 420.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Prihlásenie", color = box66WhiteText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OpacityTextField(state.email, viewModel::updateEmail, Modifier.fillMaxWidth(), label = "E-mail")
        OpacityTextField(
            state.password,
            viewModel::updatePassword,
            Modifier.fillMaxWidth(),
            label = "Heslo",
            visualTransformation = PasswordVisualTransformation(),
        )
        // The button is disabled while state.isLoading is true.
        Button(onClick = viewModel::login, enabled = !state.isLoading) { Text("Prihlásiť") }
        Messages(state, viewModel)
        TextButton(onClick = viewModel::openSettings) { Text("Nastavenia") }
    }
}

@Composable
private fun SelectStoreScreen(state: PosUiState, viewModel: PosViewModel) {
    Column(
        Modifier.padding(24.dp).widthIn(max = 480.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Vyberte predajňu", color = box66WhiteText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // One button per store, in the order of availableStores. Choosing a store passes only its
        // id.
        state.availableStores.forEach { store ->
            OpacityButton(onClick = { viewModel.selectStore(store.id) }, label = store.displayLabel)
        }
        Messages(state, viewModel)
        TextButton(onClick = viewModel::openSettings) { Text("Nastavenia") }
    }
}

@Composable
private fun PosMainScreen(state: PosUiState, viewModel: PosViewModel) {
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(state.storeName, color = box66WhiteText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Online uses a fixed green colour. Offline uses the theme's error colour.
            Text(
                if (state.isOnline) "Online" else "Offline",
                color = if (state.isOnline) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
            )
            // Appears only while queued offline orders exist, and the label shows their count,
            // e.g. "Odoslať offline (3)".
            if (state.pendingOfflineCount > 0) {
                OpacityButton(viewModel::flushOfflineQueue, "Odoslať offline (${state.pendingOfflineCount})", Modifier.widthIn(max = 240.dp))
            }
            // The count covers every entry in incomingCalls, whether or not the history panel is
            // expanded.
            OpacityButton(viewModel::toggleIncomingCallsHistory, "Hovory (${state.incomingCalls.size})", Modifier.widthIn(max = 160.dp))
            OpacityButton(viewModel::requestChangeStore, "Zmeniť predajňu", Modifier.widthIn(max = 200.dp))
            OpacityButton(viewModel::openSettings, "Nastavenia", Modifier.widthIn(max = 160.dp))
        }
        // The panel is always composed and is told whether to show through its visible parameter.
        IncomingCallHistoryPanel(
            visible = state.incomingCallsHistoryExpanded,
            calls = state.incomingCalls,
            onSelect = viewModel::selectIncomingCall,
            modifier = Modifier.widthIn(max = 420.dp),
        )
        // The weights split the row's width 55:45 between the menu and the cart column.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            MenuPanel(state, viewModel, Modifier.weight(0.55f))
            Column(
                Modifier.weight(0.45f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Address-search mode replaces the whole cart panel. Messages stay below it in
                // either mode.
                if (state.cartPanelMode == CartPanelMode.AddressSearch) {
                    CartAddressSearchContent(viewModel, state, KeyboardOptions.Default, KeyboardActions.Default)
                } else {
                    CartPanel(state, viewModel)
                }
                Messages(state, viewModel)
            }
        }
    }
    // The dialogs sit outside the layout column. Each one shows while its state field is non-null
    // and closes when the view model clears that field.
    state.choiceDialog?.let { ComboChoiceDialog(it, state.currency, viewModel) }
    state.changeStoreDialog?.let { ChangeStoreDialog(it, viewModel) }
    // Without an order number the title is plain "Objednávka". With number 42 it is "Objednávka
    // #42".
    state.orderConfirmation?.let { confirmation ->
        AlertDialog(
            onDismissRequest = viewModel::dismissOrderConfirmation,
            title = { Text(confirmation.orderNumber?.let { "Objednávka #$it" } ?: "Objednávka") },
            text = { Text(confirmation.message) },
            confirmButton = { Button(onClick = viewModel::dismissOrderConfirmation) { Text("Nová objednávka") } },
        )
    }
}

@Composable
private fun MenuPanel(state: PosUiState, viewModel: PosViewModel, modifier: Modifier) {
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Every category gets a chip. The chip is selected when its id equals
            // activeCategoryId.
            state.categories.forEach { category ->
                OpacityChip(
                    selected = category.id == state.activeCategoryId,
                    onClick = { viewModel.selectCategory(category.id) },
                    label = category.name,
                )
            }
        }
        // Lists only the active category's items. If no category matches activeCategoryId, nothing
        // is listed. Unavailable items are shown disabled.
        state.categories.find { it.id == state.activeCategoryId }?.items?.forEach { item ->
            OpacityButton(
                onClick = { viewModel.addToCart(item.id) },
                label = "${item.name} · ${item.price} ${state.currency}",
                enabled = item.isAvailable,
            )
        }
    }
}

@Composable
private fun CartPanel(state: PosUiState, viewModel: PosViewModel) {
    // Two decimals followed by the currency, e.g. 12.5 with "EUR" gives "12.50 EUR". format uses
    // the default locale, so the decimal separator can be a comma.
    val money = { value: Double -> "%.2f %s".format(value, state.currency) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Košík", color = box66WhiteText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        TextButton(onClick = viewModel::clearCart) { Text("Vyprázdniť") }
    }
    state.cart.forEach { line ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${line.quantity}x ${line.name}", color = box66WhiteText, modifier = Modifier.weight(1f))
            // Quantity changes by one per tap and is addressed by line id. What happens below one
            // is left to changeQuantity.
            TextButton(onClick = { viewModel.changeQuantity(line.lineId, -1) }) { Text("−") }
            TextButton(onClick = { viewModel.changeQuantity(line.lineId, 1) }) { Text("+") }
            Text(money(line.total()), color = box66WhiteTextDim)
        }
    }
    CartOrderPaymentOptions(state.orderType, state.paymentMethod, viewModel::setOrderType, viewModel::setPaymentMethod)
    OpacityTextField(
        state.customerPhone,
        viewModel::updateCustomerPhone,
        Modifier.fillMaxWidth(),
        label = "Telefón",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    )
    // Lookup results show only until a customer is selected.
    CustomerPhoneLookupPanel(
        visible = state.selectedCustomerId == null,
        loading = state.customerLookupLoading,
        results = state.customerLookupResults,
        onSelect = viewModel::selectCustomer,
    )
    state.selectedCustomerBalance?.let { Text("Vernostné body: $it", color = box66WhiteTextDim) }
    OpacityTextField(state.customerName, viewModel::updateCustomerName, Modifier.fillMaxWidth(), label = "Meno zákazníka")
    // The table number field exists only for dine-in orders.
    if (state.orderType == OrderType.DINE_IN) {
        OpacityTextField(state.tableNumber, viewModel::updateTableNumber, Modifier.fillMaxWidth(), label = "Číslo stola")
    }
    // The fee counts only for delivery. Unparsable or missing text gives null, e.g. "2.50" becomes
    // 2.5 and "" becomes null.
    val fee = state.deliveryFee?.toDoubleOrNull().takeIf { state.orderType == OrderType.DELIVERY }
    if (state.orderType == OrderType.DELIVERY) {
        DeliveryAddressRow(
            state = state,
            onOpenAddressSearch = viewModel::openAddressSearch,
            onToggleAddresses = viewModel::toggleCustomerAddressesExpanded,
            onSelectAddress = viewModel::selectCustomerAddress,
        )
        // The first matching branch wins: loading beats the fee message, and the fee message beats
        // the distance. Nothing is shown when none of them is set.
        when {
            state.deliveryFeeLoading -> Text("Počítam cenu donášky…", color = box66WhiteTextDim)
            state.deliveryFeeMessage != null -> Text(state.deliveryFeeMessage, color = MaterialTheme.colorScheme.onErrorContainer)
            state.deliveryDistanceKm != null -> Text("Vzdialenosť: ${state.deliveryDistanceKm} km", color = box66WhiteTextDim)
        }
    }
    OpacityTextField(state.note, viewModel::updateNote, Modifier.fillMaxWidth(), label = "Poznámka")
    Text("Medzisúčet: ${money(state.cart.subtotal())}", color = box66WhiteTextDim)
    // The fee row appears only when the fee parsed.
    fee?.let { Text("Donáška: ${money(it)}", color = box66WhiteTextDim) }
    // cartTotal receives the same fee value shown above, so the fee row and the total agree.
    Text("Spolu: ${money(state.cart.cartTotal(fee))}", color = box66WhiteText, fontWeight = FontWeight.Bold)
    // A refused submit (an error) re-arms the slider, as the end of loading does; so does the
    // confirmation dialog, which disables it even when the order API answers within one frame.
    key(state.error) {
        SlideToConfirmButton(
            onConfirm = viewModel::submitOrder,
            enabled = state.orderConfirmation == null,
            loading = state.isSubmittingOrder,
        )
    }
}

@Composable
private fun SettingsScreen(state: PosUiState, viewModel: PosViewModel) {
    Column(
        Modifier.padding(24.dp).widthIn(max = 560.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Nastavenia", color = box66WhiteText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OpacityTextField(state.settingsApiUrl, viewModel::updateSettingsApiUrl, Modifier.fillMaxWidth(), label = "API URL")
        // The bridge switch is offered only where state marks the call bridge as supported.
        if (state.callBridgeSupported) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Call bridge na tomto telefóne", color = box66WhiteText, modifier = Modifier.weight(1f))
                Switch(checked = state.settingsCallBridgeEnabled, onCheckedChange = viewModel::updateSettingsCallBridgeEnabled)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = viewModel::saveSettings) { Text("Uložiť") }
            TextButton(onClick = viewModel::closeSettings) { Text("Späť") }
            // Log-out is offered only while a staff member is signed in.
            if (viewModel.isStaffLoggedIn()) TextButton(onClick = viewModel::logout) { Text("Odhlásiť") }
        }
        Messages(state, viewModel)
        // The device list needs both a signed-in staff member and a chosen store, judged by a
        // non-blank storeName.
        if (viewModel.isStaffLoggedIn() && state.storeName.isNotBlank()) {
            Text("Zariadenia call bridge", color = box66WhiteText, fontWeight = FontWeight.Bold)
            state.callBridgeDevices.forEach { device ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Label "Kasa", prefix "ab12", active and never seen gives "Kasa · ab12… ·
                    // aktívne". Revoked rows are dimmed and have no revoke button.
                    Text(
                        "${device.label} · ${device.tokenPrefix}… · " +
                            (if (device.isActive) "aktívne" else "zrušené") +
                            (device.lastSeenAt?.let { " · $it" } ?: ""),
                        color = if (device.isActive) box66WhiteText else box66WhiteTextDim,
                        modifier = Modifier.weight(1f),
                    )
                    if (device.isActive) {
                        TextButton(onClick = { viewModel.revokeCallBridgeDevice(device.id) }) { Text("Zrušiť ${device.label}") }
                    }
                }
            }
            OpacityButton(viewModel::openNewCallBridgeTokenDialog, "Nový token")
        }
    }
    // Before a token is created, the dialog offers Vytvoriť. Once createdToken is set, that button
    // disappears, so the dialog cannot create a second token, and only Zavrieť remains.
    state.newCallBridgeTokenDialog?.let { dialog ->
        AlertDialog(
            onDismissRequest = viewModel::dismissNewCallBridgeTokenDialog,
            title = { Text("Nový token zariadenia") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OpacityTextField(dialog.label, viewModel::updateNewCallBridgeTokenLabel, label = "Názov zariadenia")
                    // The created token is shown only while this dialog's state holds it.
                    dialog.createdToken?.let { Text("Token (zobrazí sa len raz): $it") }
                }
            },
            confirmButton = {
                if (dialog.createdToken == null) {
                    Button(onClick = viewModel::createCallBridgeDeviceToken) { Text("Vytvoriť") }
                }
            },
            dismissButton = { TextButton(onClick = viewModel::dismissNewCallBridgeTokenDialog) { Text("Zavrieť") } },
        )
    }
}
