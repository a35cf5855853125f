/*
 * Enumerates four screen states: Login, SelectStore, Pos and Settings.
 */
package sk.galderen.pos.model

enum class PosScreen {
    Login,
    SelectStore,
    Pos,
    Settings,
}
