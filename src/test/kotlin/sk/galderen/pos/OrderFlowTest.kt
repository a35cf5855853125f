/*
 * Runs the main order screen against the stub server, from menu browsing and the cart to
 * submitting orders. The tests cover category chips and item filtering, and dropping a saved store
 * whose menu is forbidden. They also cover the cart's quantity and choice rules, order details and
 * the printed receipt, and the offline queue used while the API cannot be reached. The helper at
 * the end orders chip labels by their position on screen.
 */
package sk.galderen.pos

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class OrderFlowTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun menuIsGroupedByCategoryInSortOrderAndShowsOnline() {
        compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        compose.waitForText("Online")
        // Gives the chip labels in left-to-right order, so the assertion checks the order they are
        // laid out in.
        val chips = compose.onAllNodesWithTextIn("Pizza", "Nápoje", "Dezerty")
        assertEquals(listOf("Pizza", "Nápoje", "Dezerty"), chips)
        // Only the selected category's items are shown, so a drink is hidden while the Pizza chip
        // is selected.
        compose.onNodeWithText("Kofola 0,5 l · 2.00 EUR").assertDoesNotExist()
        compose.onNodeWithText("Nápoje").performClick()
        compose.waitForText("Kofola 0,5 l · 2.00 EUR")
        compose.onNodeWithText("Margherita · 8.50 EUR").assertDoesNotExist()
    }

    @Test
    fun forbiddenMenuDropsTheSavedStoreAndShowsThePicker() {
        // The menu of the Trnava store is answered with 403.
        compose.openStore(server, "Trnava")
        compose.waitForText("Vyberte predajňu")
        val prefs = tillPrefs()
        // The saved store for the user is removed from the till preferences, so the next start
        // also shows the picker.
        compose.waitUntilTrue("saved store dropped") { prefs.getString("store_for_user_u-anna", null) == null }
        compose.onNodeWithText("Centrum · Bratislava").assertExists()
    }

    @Test
    fun cartAddsRaisesChoosesAndClears() {
        compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        compose.onNodeWithText("Margherita · 8.50 EUR").performClick()
        compose.onNodeWithText("Margherita · 8.50 EUR").performClick()
        // Two taps on the same item raise one line to 2x instead of adding a second line.
        compose.waitForText("2x Margherita")

        compose.onNodeWithText("Pizza podľa výberu · 9.90 EUR").performClick()
        val confirm = hasText("Potvrdiť") and hasClickAction()
        // Confirm stays disabled until the required choices are made.
        compose.onNode(confirm).assertIsNotEnabled()
        compose.onNodeWithText("45 cm").performClick()
        compose.onNodeWithText("Šunka").performClick()
        compose.onNode(confirm).assertIsEnabled().performClick()
        // The chosen options appear in parentheses after the item name.
        compose.waitForText("1x Pizza podľa výberu (45 cm, Šunka)")

        // The first minus belongs to the Margherita line. Two taps take it from 2x to 1x and then
        // remove it.
        compose.onAllNodes(hasText("−"))[0].performClick()
        compose.onAllNodes(hasText("−"))[0].performClick()
        compose.waitForNoText("1x Margherita")
        compose.onNodeWithText("2x Margherita").assertDoesNotExist()
        compose.onNodeWithText("Vyprázdniť").performClick()
        compose.waitForNoText("1x Pizza podľa výberu (45 cm, Šunka)")
        // Clearing the cart drops every line, so the total is 0.00.
        compose.onNodeWithText("Spolu: 0.00 EUR").assertExists()
    }

    @Test
    fun orderDetailsAndSubmitWritesTheReceipt() {
        compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        // An empty cart is refused before anything is sent.
        compose.slideToSubmit()
        compose.waitForText("Košík je prázdny")

        compose.onNodeWithText("Margherita · 8.50 EUR").performClick()
        compose.onNodeWithContentDescription("Na mieste").performClick()
        compose.onNodeWithText("Číslo stola").performTextInput("7")
        compose.onNodeWithContentDescription("Donáška").performClick()
        // The table-number field belongs to dine-in only and disappears when delivery is chosen.
        compose.onNodeWithText("Číslo stola").assertDoesNotExist()
        compose.pickJana()
        compose.waitForText("Donáška: 2.00 EUR")
        compose.onNodeWithText("Poznámka").performTextInput("bez cibule")
        compose.onNodeWithContentDescription("Karta").performClick()
        // 8.50 for the Margherita plus the 2.00 delivery fee.
        compose.onNodeWithText("Spolu: 10.50 EUR").assertExists()
        compose.slideToSubmit()
        compose.waitForText("Objednávka #1")
        // The receipt is written to the log, and the last entry under its tag is the one just
        // printed.
        val receipt = ShadowLog.getLogsForTag("Box66POS").last().msg
        assertTrue(receipt, receipt.contains("Objednávka #1") && receipt.contains("Typ: DELIVERY") &&
            receipt.contains("Platba: Karta") && receipt.contains("Zákazník: Jana Nováková") && receipt.contains("Pozn.: bez cibule"))
        compose.onNodeWithText("Nová objednávka").performClick()
        compose.waitForNoText("1x Margherita")
        // The next order starts with no customer, address or fee of the last one.
        compose.onNodeWithText("Vernostné body", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Hlavná 5, 811 01").assertDoesNotExist()

        compose.onNodeWithText("Margherita · 8.50 EUR").performClick()
        // The total has no delivery fee, because the previous order's address and fee were
        // cleared.
        compose.onNodeWithText("Spolu: 8.50 EUR").assertExists()
        compose.slideToSubmit()
        // Delivery is still the selected type, so submitting without an address asks for one.
        compose.waitForText("Zadajte adresu doručenia")
    }

    @Test
    fun unreachableApiQueuesTheOrderAndTheButtonSendsIt() {
        compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        compose.onNodeWithText("Margherita · 8.50 EUR").performClick()
        // Port 1 refuses connections, so the status turns Offline.
        compose.setApiUrl("http://127.0.0.1:1")
        compose.waitForText("Offline")
        compose.slideToSubmit()
        // The order is queued, and the message shows how many orders are waiting.
        compose.waitForText("Server nedostupný — objednávka uložená offline (1)")
        compose.onNodeWithText("Nová objednávka").performClick()
        compose.waitForText("Odoslať offline (1)")

        compose.setApiUrl(server.url)
        compose.waitForText("Online")
        // Once the API is back, the button sends the queued orders and reports how many went.
        compose.onNodeWithText("Odoslať offline (1)").performClick()
        compose.waitForText("Odoslané offline objednávky: 1")
        // The button disappears when the queue is empty.
        compose.waitForNoText("Odoslať offline", substring = true)
    }
}

/** Texts of the given nodes in the order they are laid out, left to right. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextIn(vararg texts: String): List<String> =
    texts.map { it to onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }.sortedBy { it.second }.map { it.first }
