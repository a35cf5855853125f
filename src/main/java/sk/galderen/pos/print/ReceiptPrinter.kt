/*
 * Builds the receipt as one plain-text string from ReceiptData: a header, the order details, two
 * lines per cart item, then the order total and an optional note.
 */
package sk.galderen.pos.print

import sk.galderen.pos.api.PaymentMethod
import sk.galderen.pos.model.total

/** Textová podoba dokladu. */
fun formatReceipt(data: ReceiptData): String = buildString {
    appendLine("=== BOX66 ===")
    appendLine(data.storeName)
    appendLine("Objednávka #${data.order.orderNumber}")
    appendLine("Typ: ${data.order.type}")
    // Any method other than CASH prints as card.
    appendLine("Platba: ${if (data.paymentMethod == PaymentMethod.CASH) "Hotovosť" else "Karta"}")
    data.customerName?.takeIf { it.isNotBlank() }?.let { appendLine("Zákazník: $it") }
    appendLine("------------------------")
    data.lines.forEach { line ->
        appendLine("${line.quantity}x ${line.name}")
        appendLine("   ${"%.2f".format(line.total())} ${data.currency}")
    }
    appendLine("------------------------")
    // The total comes from the order response, not from summing the lines.
    appendLine("SPOLU: ${data.order.total} ${data.currency}")
    data.note?.takeIf { it.isNotBlank() }?.let { appendLine("Pozn.: $it") }
    appendLine("========================")
}
