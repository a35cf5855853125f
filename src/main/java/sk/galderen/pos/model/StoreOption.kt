/*
 * Holds a store's id, name and optional city.
 */
package sk.galderen.pos.model

data class StoreOption(
    val id: String,
    val name: String,
    val city: String? = null,
) {
    /**
     * A null or blank city gives just the name; otherwise "name · city".
     */
    val displayLabel: String
        get() = if (city.isNullOrBlank()) name else "$name · $city"
}
