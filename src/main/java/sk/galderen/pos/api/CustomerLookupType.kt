/*
 * Two serializable lookup states, REGISTERED or PENDING, held in CustomerLookupResult.type.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
enum class CustomerLookupType {
    REGISTERED, PENDING
}
