/*
 * One queued order as serialized into the offline queue's JSON list.
 */
package sk.galderen.pos.offline

import kotlinx.serialization.Serializable
import sk.galderen.pos.api.CreateOrderRequest

@Serializable
data class PendingPosOrder(
    val id: String,
    val storeId: String,
    val request: CreateOrderRequest,
    val createdAtEpochMs: Long,
)
