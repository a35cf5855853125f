/*
 * Serializable payload for one store's menu: store identity, currency and items.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
data class MenuResponse(
    val storeId: String,
    val storeName: String,
    val currency: String,
    val items: List<MenuItemDto>,
)
