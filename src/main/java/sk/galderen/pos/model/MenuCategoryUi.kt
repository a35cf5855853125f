/*
 * Holds a category's id, name and its list of menu items.
 */
package sk.galderen.pos.model

import sk.galderen.pos.api.MenuItemDto

data class MenuCategoryUi(
    val id: String,
    val name: String,
    val items: List<MenuItemDto>,
)
