/*
 * Shows a confirmation dialog for switching stores. It displays the current store name, a warning
 * and a text field for the confirmation word. The dialog keeps no state of its own. The field
 * shows dialog.confirmText, and each edit goes to the view model, which sends back a new
 * ChangeStoreDialogState. Confirming calls confirmChangeStore, while both dismissal paths call
 * cancelChangeStore.
 */
package sk.galderen.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sk.galderen.pos.config.PosConfig
import sk.galderen.pos.model.ChangeStoreDialogState
import sk.galderen.pos.viewmodel.PosViewModel

/**
 * Every value shown comes from dialog, and every user action is a PosViewModel method reference,
 * so the view model decides how the dialog state changes.
 */
@Composable
fun ChangeStoreDialog(dialog: ChangeStoreDialogState, viewModel: PosViewModel) {
    // The change is only allowed once the user has typed the confirmation word.
    val confirmOk = dialog.confirmText.trim() == PosConfig.CHANGE_STORE_CONFIRM_WORD
    // Tapping outside or pressing back calls the same cancelChangeStore as the dismiss button, so
    // the dialog cannot be closed without cancelling.
    AlertDialog(
        onDismissRequest = viewModel::cancelChangeStore,
        shape = RectangleShape,
        title = { Text("Zmeniť predajňu?") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Aktuálna predajňa:", style = MaterialTheme.typography.labelMedium)
                Text(
                    dialog.currentStoreName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    "Objednávky sa odosielajú do vybranej predajne. Zmena je nebezpečná — môžete omylom poslať objednávku na inú prevádzku.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                Text("Pre potvrdenie napíšte „Zmeniť“:", style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                // Each keystroke goes to updateChangeStoreConfirmText, and the field only shows
                // the new text once dialog.confirmText comes back with it.
                OpacityTextField(
                    value = dialog.confirmText,
                    onValueChange = viewModel::updateChangeStoreConfirmText,
                    placeholder = "Zmeniť",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            Button(
                enabled = confirmOk,
                onClick = viewModel::confirmChangeStore,
                shape = RectangleShape,
                colors = ButtonDefaults.buttonColors(containerColor = box66Yellow, contentColor = Color.Black),
            ) {
                Text("Zmeniť")
            }
        },
        dismissButton = {
            TextButton(onClick = viewModel::cancelChangeStore) {
                Text("Zrušiť")
            }
        },
    )
}
