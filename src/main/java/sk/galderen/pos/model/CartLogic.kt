/*
 * Keys, names, converts and validates cart lines built from a menu item and its selected choices.
 */
package sk.galderen.pos.model

import sk.galderen.pos.api.MenuItemDto
import sk.galderen.pos.api.OrderItemChoiceRequest

fun cartLineId(menuItemId: String, choices: List<CartChoice>): String {
    if (choices.isEmpty()) return menuItemId
    // Sorting makes the same picks in any order give one id, such as item#g1:a,g2:b.
    val signature = choices
        .map { "${it.groupId}:${it.menuItemId ?: it.productId}" }
        .sorted()
        .joinToString(",")
    return "$menuItemId#$signature"
}

fun buildCartLineName(baseName: String, choices: List<CartChoice>): String =
    if (choices.isEmpty()) baseName
    else baseName + " (" + choices.joinToString(", ") { it.name } + ")"

fun CartChoice.toOrderChoiceRequest() = OrderItemChoiceRequest(
    groupId = groupId,
    productId = productId,
    menuItemId = menuItemId,
    groupLabel = groupLabel,
    nameSnapshot = name,
)

/** Vráti null ak výber vyhovuje všetkým skupinám, inak chybovú správu. */
fun validateChoiceGroups(
    item: MenuItemDto,
    selected: Map<String, List<CartChoice>>,
): String? {
    // Groups are checked in order and the first failure is returned, with the minimum checked
    // before the maximum.
    for (group in item.choiceGroups) {
        // A group missing from selected counts as zero, so any positive minSelect fails.
        val count = selected[group.id]?.size ?: 0
        if (count < group.minSelect) {
            return "Vyber aspoň ${group.minSelect} v skupine „${group.label}“"
        }
        if (count > group.maxSelect) {
            return "Maximálne ${group.maxSelect} v skupine „${group.label}“"
        }
    }
    return null
}
