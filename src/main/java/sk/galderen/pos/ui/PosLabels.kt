/*
 * Maps each OrderType and PaymentMethod value to a fixed Slovak display label and a Material icon.
 * None of the four when expressions has an else branch, so a new enum constant fails compilation
 * until all four functions handle it.
 */
package sk.galderen.pos.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material.icons.filled.TakeoutDining
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.ui.graphics.vector.ImageVector
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.api.PaymentMethod

fun orderTypeLabel(type: OrderType): String = when (type) {
    OrderType.DINE_IN -> "Na mieste"
    OrderType.TAKEAWAY -> "So sebou"
    OrderType.DELIVERY -> "Donáška"
}

fun paymentMethodLabel(method: PaymentMethod): String = when (method) {
    PaymentMethod.CASH -> "Hotovosť"
    PaymentMethod.CARD -> "Karta"
    PaymentMethod.ONLINE -> "Online"
}

fun orderTypeIcon(type: OrderType): ImageVector = when (type) {
    OrderType.DINE_IN -> Icons.Default.TableRestaurant
    OrderType.TAKEAWAY -> Icons.Default.TakeoutDining
    OrderType.DELIVERY -> Icons.Default.TwoWheeler
}

fun paymentMethodIcon(method: PaymentMethod): ImageVector = when (method) {
    PaymentMethod.CASH -> Icons.Default.Payments
    PaymentMethod.CARD -> Icons.Default.CreditCard
    // ONLINE reuses the card icon, so only the label tells online and card payments apart.
    PaymentMethod.ONLINE -> Icons.Default.CreditCard
}
