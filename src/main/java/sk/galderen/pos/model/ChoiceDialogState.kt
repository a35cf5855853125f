/*
 * Choice dialog state, holding the menu item and the choices picked so far.
 */
package sk.galderen.pos.model

import sk.galderen.pos.api.MenuItemDto

data class ChoiceDialogState(
    val item: MenuItemDto,
    val selected: Map<String, List<CartChoice>> = emptyMap(),
)
