/*
 * Compose UI for picking a delivery address at the cart, with two screens.
 * CartAddressSearchContent is a search screen: a text field, a progress or empty-result message,
 * or a tappable list of suggestions. DeliveryAddressRow is a compact row: the chosen address, an
 * optional dropdown of the customer's saved addresses, and a button that opens the search. Both
 * read everything from PosUiState and send every user action back out. The search screen calls
 * PosViewModel directly, while the row uses callbacks from its caller. formatShortDeliveryAddress
 * shortens full addresses for the row and for the saved-address list.
 */
package sk.galderen.pos.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sk.galderen.pos.api.PlaceSuggestion
import sk.galderen.pos.model.DeliveryAddressUi
import sk.galderen.pos.model.PosUiState
import sk.galderen.pos.viewmodel.PosViewModel

/**
 * Shared height for the square toggle and add buttons, and the minimum height of the address
 * button and saved rows, so every part of the row lines up.
 */
private val AddressInputRowHeight = 56.dp

/**
 * Matches three digits, optional whitespace, then two digits, anywhere inside a string, such as
 * "811 01" or "81101".
 */
private val SlovakPostalCodeRegex = Regex("""\d{3}\s?\d{2}""")

/**
 * Shortens a comma-separated address to its first segment, plus the first postal code found. For
 * example, "Main 5, 811 01 Town, Country" splits into three trimmed parts, the street is "Main 5",
 * the first regex hit is "811 01", and the result is "Main 5, 811 01". Without any postal-code
 * match, only the street is returned.
 */
fun formatShortDeliveryAddress(fullAddress: String): String {
    val parts = fullAddress
        .split(",")
        .map { it.trim() }
        .filter { it.isNotBlank() }
    // Blank or comma-only input such as " , " leaves no parts, so the original string comes back
    // unchanged instead of failing on first().
    if (parts.isEmpty()) return fullAddress
    val street = parts.first()
    // The street segment is searched too, so five matching digits inside it would be taken as the
    // postal code before later segments are checked.
    val postal = parts.firstNotNullOfOrNull { part ->
        SlovakPostalCodeRegex.find(part)?.value
    }
    return if (postal != null) "$street, $postal" else street
}

/**
 * Search screen. Typing goes to updateAddressSearchQuery, the back arrow calls closeAddressSearch,
 * and tapping a suggestion calls selectAddressSuggestion. With expandList set, the list shares
 * leftover height in this Column without forcing it full; otherwise it is capped at 360dp.
 */
@Composable
fun CartAddressSearchContent(
    viewModel: PosViewModel,
    state: PosUiState,
    textFieldKeyboardOptions: KeyboardOptions,
    textFieldKeyboardActions: KeyboardActions,
    expandList: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            IconButton(onClick = viewModel::closeAddressSearch) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Späť")
            }
            Text(
                "Adresa doručenia",
                color = box66WhiteText,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
            )
        }
        OpacityTextField(
            value = state.addressSearchQuery,
            onValueChange = viewModel::updateAddressSearchQuery,
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Zadajte adresu",
            keyboardOptions = textFieldKeyboardOptions,
            keyboardActions = textFieldKeyboardActions,
        )
        // Branch order sets priority. Loading details for a picked suggestion hides everything
        // else, then search progress, then the no-results text, and only then the list.
        when {
            state.addressDetailsLoading -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 24.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 3.dp,
                    color = box66Yellow,
                )
            }
            state.addressSearchLoading -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = box66WhiteTextDim,
                )
                Text("Hľadám…", color = box66WhiteTextDim, fontSize = 14.sp)
            }
            // The no-results text needs at least three non-blank characters. Shorter queries with
            // no suggestions fall through to an empty list, so no message is shown.
            state.addressSearchQuery.trim().length >= 3 && state.addressSuggestions.isEmpty() -> Text(
                "Nenašli sme žiadne výsledky",
                color = box66WhiteTextDim,
                fontSize = 14.sp,
                modifier = Modifier.padding(vertical = 16.dp),
            )
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (expandList) Modifier.weight(1f, fill = false) else Modifier.heightIn(max = 360.dp)),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Items are keyed by placeId, so placeId values must be unique within the list, as
                // LazyColumn rejects duplicate keys.
                items(state.addressSuggestions, key = { it.placeId }) { suggestion ->
                    AddressSuggestionRow(
                        suggestion = suggestion,
                        onClick = { viewModel.selectAddressSuggestion(suggestion) },
                    )
                }
            }
        }
    }
}

/**
 * One tappable suggestion: a pin icon and the suggestion label, cut to two lines with an ellipsis.
 */
@Composable
private fun AddressSuggestionRow(
    suggestion: PlaceSuggestion,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        color = box66WhiteInset,
        shape = RectangleShape,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = box66WhiteTextDim,
            )
            Text(
                suggestion.label,
                color = box66WhiteText,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Address row, shown in three parts. The main button shows the shortened selected address or a
 * placeholder. The arrow button appears only when saved addresses exist, and the add button opens
 * the search. The saved list appears below when expanded, with a loading note under everything.
 */
@Composable
fun DeliveryAddressRow(
    state: PosUiState,
    onOpenAddressSearch: () -> Unit,
    onToggleAddresses: () -> Unit,
    onSelectAddress: (DeliveryAddressUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    val selected = state.deliveryAddress
    val saved = state.customerAddresses
    val hasSaved = saved.isNotEmpty()
    // A phone counts as usable at nine or more characters after trimming. Together with a saved
    // address or a selected customer, this decides whether the add button appears.
    val phoneValid = state.customerPhone.trim().length >= 9
    val showAddButton = hasSaved || state.selectedCustomerId != null || phoneValid

    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With saved addresses, tapping the main button opens or closes the dropdown, not the
            // search. Without any, it goes straight to the search.
            AddressInputButton(
                label = selected?.address?.let { formatShortDeliveryAddress(it) },
                placeholder = "Adresa doručenia",
                onClick = {
                    if (hasSaved) onToggleAddresses() else onOpenAddressSearch()
                },
                modifier = Modifier.weight(1f),
            )
            if (hasSaved) {
                Surface(
                    onClick = onToggleAddresses,
                    modifier = Modifier.size(AddressInputRowHeight),
                    shape = RectangleShape,
                    color = if (selected?.address.isNullOrBlank()) box66WhiteSubtle else box66WhiteActive,
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (state.customerAddressesExpanded) {
                                Icons.Default.KeyboardArrowUp
                            } else {
                                Icons.Default.KeyboardArrowDown
                            },
                            contentDescription = "Uložené adresy",
                            modifier = Modifier.size(24.dp),
                            tint = box66WhiteText,
                        )
                    }
                }
            }
            if (showAddButton) {
                Surface(
                    onClick = onOpenAddressSearch,
                    modifier = Modifier.size(AddressInputRowHeight),
                    shape = RectangleShape,
                    color = if (selected?.address.isNullOrBlank()) box66WhiteSubtle else box66WhiteActive,
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Default.Add,
                            contentDescription = "Zadať inú adresu",
                            modifier = Modifier.size(24.dp),
                            tint = box66WhiteText,
                        )
                    }
                }
            }
        }
        // Both conditions are needed. An expanded flag left set after the saved list empties shows
        // nothing here.
        if (state.customerAddressesExpanded && hasSaved) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, box66Yellow, RectangleShape),
                shape = RectangleShape,
                color = box66WhiteSubtle,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                ) {
                    saved.forEach { address ->
                        SavedAddressRow(
                            address = address,
                            selected = selected?.address == address.address,
                            onClick = { onSelectAddress(address) },
                        )
                    }
                }
            }
        }
        // Shown independently of the other parts, so the note can appear while an older saved list
        // is still displayed.
        if (state.customerAddressesLoading) {
            Text(
                "Načítavam uložené adresy…",
                color = box66WhiteTextDim,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

/**
 * Wide address button. A null or blank label switches it to the empty look: subtle background, dim
 * icon, and the placeholder at 45% alpha of the dim colour.
 */
@Composable
private fun AddressInputButton(
    label: String?,
    placeholder: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = AddressInputRowHeight),
        shape = RectangleShape,
        color = if (label.isNullOrBlank()) box66WhiteSubtle else box66WhiteActive,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (label.isNullOrBlank()) box66WhiteTextDim else box66WhiteText,
            )
            val display = label?.takeIf { it.isNotBlank() } ?: placeholder
            Text(
                display,
                color = if (label.isNullOrBlank()) {
                    box66WhiteTextDim.copy(alpha = 0.45f)
                } else {
                    box66WhiteText
                },
                fontSize = 15.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One saved address in the dropdown, shown in shortened form. Unselected rows are transparent so
 * the dropdown's own background shows through, and only the selected row gets the active colour.
 */
@Composable
private fun SavedAddressRow(
    address: DeliveryAddressUi,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        color = if (selected) box66WhiteActive else Color.Transparent,
        shape = RectangleShape,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = AddressInputRowHeight)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                formatShortDeliveryAddress(address.address),
                color = box66WhiteText,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
