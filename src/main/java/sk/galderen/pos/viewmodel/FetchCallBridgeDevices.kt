/*
 * Lists a store's call-bridge devices by delegating straight to listCallBridgeDevices with no
 * extra handling.
 */
package sk.galderen.pos.viewmodel

import sk.galderen.pos.api.CallBridgeDeviceListResponse
import sk.galderen.pos.api.OrderApiClient

suspend fun OrderApiClient.fetchCallBridgeDevices(storeId: String): CallBridgeDeviceListResponse = listCallBridgeDevices(storeId)
