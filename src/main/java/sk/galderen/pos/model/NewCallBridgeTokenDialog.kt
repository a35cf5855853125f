/*
 * Holds a label, blank by default, and an optional created token.
 */
package sk.galderen.pos.model

data class NewCallBridgeTokenDialog(
    val label: String = "",
    val createdToken: String? = null,
)
