package sk.galderen.pos.print

import android.util.Log

/**
 * Tlač dokladu cez logcat.
 */
fun printReceipt(data: ReceiptData) {
    // The whole receipt goes out as one info-level logcat entry.
    Log.i("Box66POS", formatReceipt(data))
}
