/*
 * Serializable choice group with selection bounds, sort order and options; a missing options field
 * decodes as an empty list.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class ChoiceGroupDto(
    val id: String,
    val label: String,
    val minSelect: Int,
    val maxSelect: Int,
    val sortOrder: Int,
    val options: List<ChoiceOptionDto> = emptyList(),
)
