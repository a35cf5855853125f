/*
 * Serializable enum of three payment kinds: CARD, CASH and ONLINE.
 */
package sk.galderen.pos.api

import kotlinx.serialization.Serializable

@Serializable
enum class PaymentMethod { CARD, CASH, ONLINE }
