/*
 * Shows a full-width modal for picking the options of a combo item and sends every action back to
 * PosViewModel. Closing or cancelling calls closeChoiceDialog, tapping an option calls
 * toggleChoiceOption with its group, and confirming calls confirmChoiceDialog. The dialog keeps no
 * state of its own: it reads the item and the per-group selections from ChoiceDialogState. When
 * the view model changes that state, the dialog recomposes with the new highlighting and the new
 * confirm-button state. Groups are listed in sortOrder, and each is drawn by ChoiceGroupSection.
 */
package sk.galderen.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import sk.galderen.pos.api.ChoiceGroupDto
import sk.galderen.pos.api.ChoiceOptionDto
import sk.galderen.pos.model.CartChoice
import sk.galderen.pos.model.ChoiceDialogState
import sk.galderen.pos.model.validateChoiceGroups
import sk.galderen.pos.viewmodel.PosViewModel

/**
 * The outer padding sits outside the Surface as a margin, and the inner padding sits inside it,
 * around the scrolling content.
 */
private val DialogOuterPadding = 24.dp
private val DialogInnerPadding = 36.dp
private val DialogSectionSpacing = 28.dp

@Composable
fun ComboChoiceDialog(
    dialog: ChoiceDialogState,
    currency: String,
    viewModel: PosViewModel
) {
    val item = dialog.item
    // The confirm button is enabled only when validateChoiceGroups returns null for the current
    // selections. Every toggle recomputes this during recomposition.
    val canConfirm = validateChoiceGroups(item, dialog.selected) == null

    // Turning off usePlatformDefaultWidth lets the Surface below take 94% of the window width
    // instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = viewModel::closeChoiceDialog,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .padding(DialogOuterPadding),
            shape = RectangleShape,
            color = MaterialTheme.colorScheme.surface
        ) {
            // The padding is applied before verticalScroll, so it stays fixed around the viewport
            // and long option lists scroll inside it.
            Column(
                modifier = Modifier
                    .padding(DialogInnerPadding)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(DialogSectionSpacing)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = item.name,
                        color = box66WhiteText,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "${item.price} $currency",
                        color = box66WhiteTextDim.copy(alpha = 0.5f),
                        fontSize = 14.sp
                    )
                }

                // sortedBy is stable, so groups with equal sortOrder keep their list order. A
                // group with no entry in dialog.selected gets an empty list, so none of its
                // options are highlighted.
                item.choiceGroups.sortedBy { it.sortOrder }.forEach { group ->
                    ChoiceGroupSection(
                        group = group,
                        selected = dialog.selected[group.id].orEmpty(),
                        currency = currency,
                        onToggle = { option -> viewModel.toggleChoiceOption(group, option) }
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // With weights of 1 and 1.4, the confirm button gets about 58% of the row
                    // width left after the 12dp gap, and this button gets about 42%.
                    OpacityButton(viewModel::closeChoiceDialog, "Zrušiť", Modifier.weight(1f).heightIn(min = 52.dp))
                    Button(
                        onClick = viewModel::confirmChoiceDialog,
                        enabled = canConfirm,
                        modifier = Modifier.weight(1.4f).heightIn(min = 52.dp),
                        shape = RectangleShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = box66Yellow,
                            contentColor = Color.Black,
                            disabledContainerColor = box66WhiteSubtle,
                            disabledContentColor = box66WhiteTextDim
                        )
                    ) {
                        Text("Potvrdiť")
                    }
                }
            }
        }
    }
}

/**
 * Draws one group's label and a tappable row for each available option. Each tap is handed to
 * onToggle, and the caller decides what changes.
 */
@Composable
private fun ChoiceGroupSection(
    group: ChoiceGroupDto,
    selected: List<CartChoice>,
    currency: String,
    onToggle: (ChoiceOptionDto) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            text = group.label,
            color = box66WhiteText,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Unavailable options are left out entirely rather than shown disabled, so they can't
            // be tapped or highlighted here.
            group.options.filter(ChoiceOptionDto::isAvailable).forEach { option ->
                val isSelected = selected.any { choice ->
                    choice.menuItemId != null && choice.menuItemId == option.menuItemId ||
                        choice.productId == option.productId
                }
                // A surcharge is shown only for a non-blank price other than "0" or "0.00". For
                // example, "1.50" with currency EUR becomes "1.50 EUR".
                val extraPrice = option.price
                    ?.takeIf { it.isNotBlank() && it != "0" && it != "0.00" }
                    ?.let { "$it $currency" }
                // The whole Surface is the click target, and its colour follows isSelected.
                Surface(
                    onClick = { onToggle(option) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    shape = RectangleShape,
                    color = if (isSelected) box66Yellow else box66WhiteSubtle
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the name fill the free space and wrap, which keeps the
                        // price pushed to the right edge.
                        Text(
                            text = option.name,
                            modifier = Modifier.weight(1f),
                            color = if (isSelected) Color.Black else box66WhiteTextDim,
                            fontSize = 15.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                        )
                        if (extraPrice != null) {
                            Text(
                                text = extraPrice,
                                color = if (isSelected) Color.Black else box66WhiteTextDim,
                                fontSize = 15.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                            )
                        }
                    }
                }
            }
        }
    }
}
