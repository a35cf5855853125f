package sk.galderen.pos.model

import sk.galderen.pos.api.MenuItemDto

// Groups items by category, sorts items within each category and orders categories by their lowest sort order.
fun groupMenuItems(items: List<MenuItemDto>): List<MenuCategoryUi> =
    items
        .groupBy { it.categoryId to it.categoryName }
        .map { (key, list) ->
            MenuCategoryUi(
                id = key.first,
                name = key.second,
                items = list.sortedBy { it.sortOrder },
            )
        }
        .sortedBy { category -> category.items.minOfOrNull { it.sortOrder } ?: 0 }

/**
 * This is plain Double math with no rounding, e.g. 2.5 × 3 = 7.5.
 */
fun CartLine.total(): Double = unitPrice * quantity

/**
 * An empty cart sums to 0.0.
 */
fun List<CartLine>.subtotal(): Double = sumOf { it.total() }

/**
 * A null fee adds nothing, e.g. subtotal 12.0 with null gives 12.0.
 */
fun List<CartLine>.cartTotal(deliveryFee: Double?): Double = subtotal() + (deliveryFee ?: 0.0)
