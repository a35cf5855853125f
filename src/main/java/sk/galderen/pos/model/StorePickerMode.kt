/*
 * Enumerates two store picker modes: Initial and Change.
 */
package sk.galderen.pos.model

enum class StorePickerMode {
    Initial,
    Change,
}
