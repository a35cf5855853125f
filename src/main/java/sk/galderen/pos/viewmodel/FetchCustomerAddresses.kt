/*
 * Fetches a customer's addresses for a store; the nullable customer id and phone pass unchanged to
 * getCustomerAddresses.
 */
package sk.galderen.pos.viewmodel

import sk.galderen.pos.api.CustomerAddressesResponse
import sk.galderen.pos.api.OrderApiClient

suspend fun OrderApiClient.fetchCustomerAddresses(storeId: String, resolvedCustomerId: String?, resolvedPhone: String?): CustomerAddressesResponse = getCustomerAddresses(storeId, resolvedCustomerId, resolvedPhone)
