/*
 * One cart row, with its unit price, quantity and selected choices.
 */
package sk.galderen.pos.model

data class CartLine(
    val lineId: String,
    val menuItemId: String,
    val name: String,
    val unitPrice: Double,
    val quantity: Int,
    val choices: List<CartChoice> = emptyList(),
)
