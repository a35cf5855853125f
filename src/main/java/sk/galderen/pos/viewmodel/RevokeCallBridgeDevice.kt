/*
 * Revokes a call-bridge device for a store and discards whatever the call returns.
 */
package sk.galderen.pos.viewmodel

import sk.galderen.pos.api.OrderApiClient

suspend fun OrderApiClient.revokeDevice(storeId: String, deviceId: String): Unit {
    revokeCallBridgeDevice(storeId, deviceId)
}
