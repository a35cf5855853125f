/*
 * UI tests of the settings screen. One test checks that Späť discards edits while Uložiť writes
 * the API URL and the call-bridge toggle to the preferences. The other creates, shows and revokes
 * a call-bridge device token, and checks the result on the server with a direct authorised call.
 */
package sk.galderen.pos

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SettingsTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    private val prefs get() = tillPrefs()

    @Test
    fun savingWritesTheConfigAndClosingKeepsTheOldValues() {
        provision(server)
        launchPos()
        compose.waitForText("Prihlásenie")
        compose.onNodeWithText("Nastavenia").performClick()
        compose.onNodeWithText("API URL").performTextReplacement("http://127.0.0.1:9")
        // Leaving with Späť must leave the saved URL as provisioned.
        compose.onNodeWithText("Späť").performClick()
        compose.waitForText("Prihlásenie")
        assertEquals(server.url, prefs.getString("api_base_url", null))

        compose.onNodeWithText("Nastavenia").performClick()
        compose.onNodeWithText(server.url).assertExists()
        compose.onNodeWithText("API URL").performTextReplacement("http://127.0.0.1:9")
        // onNode needs exactly one match, so the settings screen must hold a single toggleable
        // control.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Uložiť").performClick()
        compose.waitForText("Prihlásenie")
        assertEquals("http://127.0.0.1:9", prefs.getString("api_base_url", null))
        assertTrue(prefs.getBoolean("call_bridge_enabled", false))
    }

    @Test
    fun callBridgeDeviceTokensAreCreatedShownOnceAndRevoked() {
        compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        compose.onNodeWithText("Nastavenia").performClick()
        compose.waitForText("Zariadenia call bridge")
        compose.onNodeWithText("Nový token").performClick()
        compose.onNodeWithText("Vytvoriť").performClick()
        // A fixed wait, because an absence cannot be waited for; this gives a reply time to show
        // if one had been sent.
        compose.idleFor(500)
        // Clicking Vytvoriť with an empty label must not create a token.
        compose.onNodeWithText("Token (zobrazí sa len raz)", substring = true).assertDoesNotExist()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Kasa 2")
        compose.onNodeWithText("Vytvoriť").performClick()
        // The token text is shown only in this dialog, once.
        compose.waitForText("Token (zobrazí sa len raz): cb_", substring = true)
        compose.onNodeWithText("Zavrieť").performClick()
        compose.waitForText("Kasa 2 · cb_", substring = true)
        compose.onNodeWithText("aktívne", substring = true).assertExists()
        // Asks the server directly with a freshly obtained staff token; a single "label" field
        // means only the labelled attempt created a device.
        val (_, listed) = stubCall("${server.url}/stores/s-centrum/call-bridge/devices", headers = mapOf("Authorization" to "Bearer ${staffToken(server)}"))
        assertEquals(1, Regex("\"label\"").findAll(listed).count())

        compose.onNodeWithText("Zrušiť Kasa 2").performClick()
        // After revoking, the row stays in the list with a revoked status rather than being
        // removed.
        compose.waitForText("zrušené", substring = true)
    }
}
