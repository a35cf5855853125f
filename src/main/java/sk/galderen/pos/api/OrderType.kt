package sk.galderen.pos.api

import kotlinx.serialization.Serializable

/**
 * Constants serialize by name, as the order API expects.
 */
@Serializable
enum class OrderType { DINE_IN, TAKEAWAY, DELIVERY }
