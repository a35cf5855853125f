/*
 * Registers a call-bridge device for a store by wrapping the label in a
 * CreateCallBridgeDeviceRequest and returning the client's response unchanged.
 */
package sk.galderen.pos.viewmodel

import sk.galderen.pos.api.CreateCallBridgeDeviceRequest
import sk.galderen.pos.api.CreateCallBridgeDeviceResponse
import sk.galderen.pos.api.OrderApiClient

suspend fun OrderApiClient.createCallBridgeDeviceToken(storeId: String, deviceLabel: String): CreateCallBridgeDeviceResponse =
    createCallBridgeDevice(storeId, CreateCallBridgeDeviceRequest(deviceLabel))
