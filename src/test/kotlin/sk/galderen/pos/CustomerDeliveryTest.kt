/*
 * Drives the order screen against the stub server through customer lookup by phone, delivery
 * address choice and delivery fee quoting. The first test shows that the lookup starts only after
 * a few typed characters and that picking a result fills the customer. The second test moves
 * through saved addresses, an address search and an address outside the delivery area, then makes
 * the search fail with an unreachable URL. The third test submits an order that the server refuses
 * and checks that the cart and the form are still there.
 */
package sk.galderen.pos

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CustomerDeliveryTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun phoneLookupFromThreeCharactersFillsTheCustomer() {
        compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        // Two characters are not enough to start a lookup. After a second of idling no result row
        // showing points appears.
        compose.onNodeWithText("Telefón").performTextInput("09")
        compose.idleFor(1_000)
        compose.onNodeWithText("120 b.").assertDoesNotExist()
        // Typing two more characters makes "0905", which starts the lookup, and a results list
        // with point counts appears.
        compose.onNodeWithText("Telefón").performTextInput("05")
        compose.waitForText("40 b.")
        compose.onNodeWithText("+421905111222").performClick()
        compose.waitForText("Vernostné body: 120")
        compose.onNodeWithText("Jana Nováková").assertExists()
        // Once a customer is picked, the results list closes and its rows disappear.
        compose.onNodeWithText("40 b.").assertDoesNotExist()
    }

    @Test
    fun deliveryAddressFromSavedSearchAndQuote() {
        compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        compose.onNodeWithText("Margherita · 8.50 EUR").performClick()
        // Switching to delivery is what brings in address fields and fee quoting.
        compose.onNodeWithContentDescription("Donáška").performClick()
        compose.pickJana()
        // The newest saved address is prefilled and quoted by its coordinates.
        compose.waitForText("Hlavná 5, 811 01")
        compose.waitForText("Donáška: 2.00 EUR")
        // The total of 10.50 is the 8.50 Margherita plus the 2.00 delivery fee.
        compose.onNodeWithText("Spolu: 10.50 EUR").assertExists()

        compose.onNodeWithContentDescription("Uložené adresy").performClick()
        compose.onNodeWithText("Hlavná 1, 040 01").performClick()
        // Choosing the Košice saved address gets the out-of-area answer instead of a fee.
        compose.waitForText("Adresa je mimo oblasti donášky")

        compose.onNodeWithContentDescription("Zadať inú adresu").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Tr")
        // Two letters do not run a search, so no "no results" message appears.
        compose.onNodeWithText("Nenašli sme žiadne výsledky").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextInput("navská")
        // "Tr" plus "navská" makes "Trnavská", which returns the suggestion.
        compose.waitForText("Trnavská cesta 50, Bratislava")
        compose.onNodeWithText("Trnavská cesta 50, Bratislava").performClick()
        compose.waitForText("Trnavská cesta 50, 821 02")
        // The newly chosen address is quoted again, at 3.50 for 3.6 km.
        compose.waitForText("Donáška: 3.50 EUR")
        compose.onNodeWithText("Vzdialenosť: 3.6 km").assertExists()

        // A failed search is shown while the search panel is still open.
        compose.setApiUrl("http://127.0.0.1:1")
        compose.onNodeWithContentDescription("Zadať inú adresu").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Hlavn")
        compose.waitForText("Connection refused", substring = true)
        compose.onNodeWithContentDescription("Späť").assertExists()
    }

    @Test
    fun serverRefusalRestoresTheForm() {
        compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        compose.onNodeWithText("Margherita · 8.50 EUR").performClick()
        compose.onNodeWithContentDescription("Donáška").performClick()
        compose.onNodeWithText("Meno zákazníka").performTextInput("Eva")
        // With no customer picked there is nothing to replace, so only the plain address field
        // exists.
        compose.onNodeWithContentDescription("Zadať inú adresu").assertDoesNotExist()
        compose.onNodeWithText("Adresa doručenia").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Koši")
        compose.waitForText("Hlavná 1, Košice")
        compose.onNodeWithText("Hlavná 1, Košice").performClick()
        compose.waitForText("Hlavná 1, 040 01")
        // The order goes to the server with an address outside the delivery area.
        compose.slideToSubmit()
        compose.waitForText("Adresa je mimo oblasti donášky")
        // After the refusal, the cart line and the typed name are still in the form.
        compose.onNodeWithText("1x Margherita").assertExists()
        compose.onNodeWithText("Eva").assertExists()
    }
}
