/*
 * Sends one queued offline order to placePosOrder, using the store id and request saved with it.
 */
package sk.galderen.pos.viewmodel

import sk.galderen.pos.api.OrderApiClient
import sk.galderen.pos.api.OrderResponse
import sk.galderen.pos.offline.PendingPosOrder

suspend fun OrderApiClient.flushPendingOrder(pending: PendingPosOrder): OrderResponse =
    placePosOrder(pending.storeId, pending.request)
