package sk.galderen.pos.print

import sk.galderen.pos.api.OrderResponse
import sk.galderen.pos.api.PaymentMethod
import sk.galderen.pos.model.CartLine

/**
 * Údaje dokladu pre tlač.
 */
data class ReceiptData(
    val storeName: String,
    val order: OrderResponse,
    val lines: List<CartLine>,
    val paymentMethod: PaymentMethod,
    val customerName: String?,
    val note: String?,
    val currency: String,
)
