/*
 * Adds a customer phone lookup to the order API client, delegating directly to lookupCustomers.
 */
package sk.galderen.pos.viewmodel

import sk.galderen.pos.api.CustomerLookupResponse
import sk.galderen.pos.api.OrderApiClient

internal suspend fun OrderApiClient.lookupCustomerPhone(
    storeId: String,
    query: String,
): CustomerLookupResponse = lookupCustomers(storeId, query)
