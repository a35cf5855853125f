/*
 * Checks rules that run without a server: choice-group limits, cart line ids, menu grouping and
 * ordering, cart totals, receipt text, and the offline order queue kept in shared preferences. Two
 * helpers build menu items priced 1.00 with a given category and sort order, and choices whose
 * group and product serve as both id and name.
 */
package sk.galderen.pos

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.SharedPreferencesSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galderen.pos.api.ChoiceGroupDto
import sk.galderen.pos.api.CreateOrderRequest
import sk.galderen.pos.api.MenuItemDto
import sk.galderen.pos.api.OrderItemRequest
import sk.galderen.pos.api.OrderResponse
import sk.galderen.pos.api.OrderStatus
import sk.galderen.pos.api.OrderType
import sk.galderen.pos.api.PaymentMethod
import sk.galderen.pos.model.CartChoice
import sk.galderen.pos.model.CartLine
import sk.galderen.pos.model.cartLineId
import sk.galderen.pos.model.cartTotal
import sk.galderen.pos.model.groupMenuItems
import sk.galderen.pos.model.validateChoiceGroups
import sk.galderen.pos.offline.OfflineOrderQueue
import sk.galderen.pos.print.ReceiptData
import sk.galderen.pos.print.formatReceipt

@RunWith(RobolectricTestRunner::class)
class PosRulesTest {
    private fun item(id: String, category: String, sort: Int, vararg groups: ChoiceGroupDto) =
        MenuItemDto(id, "p-$id", id, categoryId = category, categoryName = category, price = "1.00",
            isAvailable = true, sortOrder = sort, choiceGroups = groups.toList())

    private fun choice(group: String, product: String) = CartChoice(group, group, null, product, product)

    @Test
    fun choiceGroupsNeedTheirMinimumAndAllowTheirMaximum() {
        val pizza = item("pizza", "c", 1,
            ChoiceGroupDto("size", "Veľkosť", 1, 1, 1), ChoiceGroupDto("extra", "Prílohy", 0, 2, 2))
        // With no choices, the first unmet minimum is reported as the message.
        assertEquals("Vyber aspoň 1 v skupine „Veľkosť“", validateChoiceGroups(pizza, emptyMap()))
        assertNull(validateChoiceGroups(pizza, mapOf("size" to listOf(choice("size", "32")))))
        val three = listOf(choice("extra", "a"), choice("extra", "b"), choice("extra", "c"))
        // Three extras exceed the maximum of two, even though the size is valid.
        assertEquals("Maximálne 2 v skupine „Prílohy“",
            validateChoiceGroups(pizza, mapOf("size" to listOf(choice("size", "32")), "extra" to three)))
    }

    @Test
    fun lineIdsIgnoreChoiceOrderAndMenuIsOrderedBySortOrder() {
        val a = choice("g1", "x")
        val b = choice("g2", "y")
        // A line with no choices is identified by the menu item id alone.
        assertEquals("m1", cartLineId("m1", emptyList()))
        assertEquals(cartLineId("m1", listOf(a, b)), cartLineId("m1", listOf(b, a)))
        // Choices are sorted by group and written as group:product after '#'. So (g2:y, g1:x)
        // gives "m1#g1:x,g2:y".
        assertEquals("m1#g1:x,g2:y", cartLineId("m1", listOf(b, a)))
        val menu = groupMenuItems(listOf(item("cola", "drinks", 10), item("tea", "drinks", 5), item("pizza", "pizza", 1)))
        // The pizza category, with sort order 1, comes before drinks, whose items have 5 and 10.
        assertEquals(listOf("pizza", "drinks"), menu.map { it.id })
        // Inside a category, items follow their sort order: tea at 5 before cola at 10.
        assertEquals(listOf("tea", "cola"), menu[1].items.map { it.id })
        val cart = listOf(CartLine("l", "m", "M", 2.5, 3))
        // 2.5 × 3 = 7.5, and the 2.0 fee makes 9.5. A null fee adds nothing.
        assertEquals(9.5, cart.cartTotal(2.0), 0.0001)
        assertEquals(7.5, cart.cartTotal(null), 0.0001)
    }

    @Test
    fun receiptShowsPaymentAndLeavesOutBlankCustomer() {
        val order = OrderResponse("o", 42, "s", OrderType.TAKEAWAY, OrderStatus.PENDING, "5.00", "EUR")
        val lines = listOf(CartLine("l", "m", "Kofola", 2.5, 2))
        // A customer name of only a space counts as blank, so no customer line is printed.
        val cash = formatReceipt(ReceiptData("Centrum", order, lines, PaymentMethod.CASH, " ", null, "EUR"))
        assertTrue(cash, cash.contains("Objednávka #42") && cash.contains("Platba: Hotovosť") &&
            cash.contains("2x Kofola") && cash.contains("SPOLU: 5.00 EUR"))
        assertFalse(cash.contains("Zákazník"))
        val online = formatReceipt(ReceiptData("Centrum", order, lines, PaymentMethod.ONLINE, "Eva", "rýchlo", "EUR"))
        // ONLINE payment is printed as card, and the name and note each get their own line.
        assertTrue(online, online.contains("Platba: Karta") && online.contains("Zákazník: Eva") && online.contains("Pozn.: rýchlo"))
    }

    @Test
    fun offlineQueueKeepsOrderAndRemovesOnlyTheSentOne() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("queue", Context.MODE_PRIVATE)
        val queue = OfflineOrderQueue(SharedPreferencesSettings(prefs))
        // Each enqueue returns an entry with its own id, which is used later to remove it.
        val first = queue.enqueue("s1", CreateOrderRequest(items = listOf(OrderItemRequest("a"))))
        val second = queue.enqueue("s2", CreateOrderRequest(items = listOf(OrderItemRequest("b", 2))))
        assertEquals(listOf(first.id, second.id), queue.list().map { it.id })
        queue.remove(first.id)
        // A new queue over the same preferences sees what was stored, so removals are persisted
        // and the order of entries is kept.
        assertEquals(listOf("s2"), OfflineOrderQueue(SharedPreferencesSettings(prefs)).list().map { it.storeId })
        queue.remove(second.id)
        assertEquals(0, queue.count())
        // Removing the last entry deletes the preference key instead of storing an empty list.
        assertFalse(prefs.contains("offline_order_queue"))
        // An unreadable stored queue is kept aside, not overwritten by the next enqueue.
        prefs.edit().putString("offline_order_queue", "[{\"id\":\"cut").commit()
        queue.enqueue("s3", CreateOrderRequest(items = listOf(OrderItemRequest("c"))))
        assertEquals(listOf("s3"), queue.list().map { it.storeId })
        // The unreadable text survives somewhere in the preferences, while the queue lists only
        // the new entry.
        assertTrue(prefs.all.values.contains("[{\"id\":\"cut"))
    }
}
