/*
 * Describes one menu entry as serializable data, with its product, category, price text,
 * availability, sort position and choice groups.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input and then decode as null or an empty list; all
 * others are required.
 */
@Serializable
data class MenuItemDto(
    val id: String,
    val productId: String,
    val name: String,
    val description: String? = null,
    val imageUrl: String? = null,
    val categoryId: String,
    val categoryName: String,
    val price: String,
    val isAvailable: Boolean,
    val sortOrder: Int,
    val choiceGroups: List<ChoiceGroupDto> = emptyList(),
)
