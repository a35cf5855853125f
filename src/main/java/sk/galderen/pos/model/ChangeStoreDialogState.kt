/*
 * Dialog state for changing store, holding the typed confirmation text.
 */
package sk.galderen.pos.model

data class ChangeStoreDialogState(
    val currentStoreName: String,
    val confirmText: String = "",
)
