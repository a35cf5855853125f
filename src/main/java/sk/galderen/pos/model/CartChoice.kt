/*
 * One option picked within a choice group of a menu item.
 */
package sk.galderen.pos.model

data class CartChoice(
    val groupId: String,
    val groupLabel: String,
    val menuItemId: String?,
    val productId: String,
    val name: String,
)
