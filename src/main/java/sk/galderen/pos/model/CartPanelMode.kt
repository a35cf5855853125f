/*
 * Which view the cart panel shows, checkout or address search.
 */
package sk.galderen.pos.model

enum class CartPanelMode { Checkout, AddressSearch }
