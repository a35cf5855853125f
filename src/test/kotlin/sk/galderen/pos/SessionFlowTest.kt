/*
 * UI tests of the sign-in and store-selection flow. Each test provisions the preferences, launches
 * MainActivity against a fresh server process, and drives the Compose screens. The test then
 * checks both what is shown and what ends up in the shared preferences: user_id, access and
 * refresh tokens, and the per-user store key store_for_user_<id>. Some tests prefill these keys to
 * start mid-session, such as with an expired token, a revoked refresh token, or a saved store the
 * user can no longer access.
 */
package sk.galderen.pos

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Every test runs on a 1280 × 800 dp screen configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SessionFlowTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so every read goes to the current SharedPreferences rather than a copy held from
     * construction.
     */
    private val prefs get() = tillPrefs()

    private fun signIn(email: String, password: String) {
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Heslo").performTextInput(password)
        compose.onNodeWithText("Prihlásiť").performClick()
    }

    @Test
    fun signInPickStoreAndReopenItOnNextStart() {
        provision(server)
        val first = launchPos()
        compose.waitForText("Prihlásenie")
        signIn("anna@pos.test", "heslo123")
        compose.waitForText("Centrum · Bratislava")
        // The user id is saved as soon as sign-in succeeds, before any store is picked.
        assertEquals("u-anna", prefs.getString("user_id", null))
        compose.onNodeWithText("Centrum · Bratislava").performClick()
        compose.waitForText("Margherita · 8.50 EUR")
        // The chosen store is saved under a key that includes the user id, so each user keeps
        // their own choice.
        assertEquals("s-centrum", prefs.getString("store_for_user_u-anna", null))
        first.close()

        // The second launch reuses the saved preferences, so it must go straight to the menu
        // without showing login or the picker.
        launchPos()
        compose.waitForText("Margherita · 8.50 EUR")
        compose.onNodeWithText("Centrum").assertExists()
    }

    @Test
    fun wrongPasswordShowsTheServersErrorAndStaysOnLogin() {
        provision(server)
        launchPos()
        signIn("anna@pos.test", "zle")
        // The text comes from the server's error reply, not from the app's own strings.
        compose.waitForText("Invalid login credentials")
        compose.onNodeWithText("Prihlásiť").assertExists()
        // A failed sign-in must store no access token.
        assertNull(prefs.getString("access_token", null))
    }

    @Test
    fun userWithoutStoresIsTold() {
        provision(server)
        launchPos()
        // This seeded account has no stores, so the picker has nothing to list.
        signIn("boris@pos.test", "heslo456")
        compose.waitForText("Nemáte prístup k žiadnej predajni")
    }

    @Test
    fun savedStoreThatIsNoLongerAccessibleIsForgotten() {
        provision(server)
        launchPos()
        signIn("anna@pos.test", "heslo123")
        compose.waitForText("Ružinov · Bratislava")
        // A store the user lost access to: the picker is shown and the saved id dropped.
        prefs.edit().putString("store_for_user_u-anna", "s-gone").commit()
        compose.onNodeWithText("Nastavenia").performClick()
        // Saving the settings, even with nothing changed, is what makes the app load the store
        // list again in this test.
        compose.onNodeWithText("Uložiť").performClick()
        compose.waitForText("Centrum · Bratislava")
        // Polled rather than asserted once, because the key may be removed after the picker is
        // already drawn.
        compose.waitUntilTrue("saved store dropped") { prefs.getString("store_for_user_u-anna", null) == null }
    }

    @Test
    fun changeStoreNeedsTheExactWordThenOpensThePickerWithCartCleared() {
        compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        compose.onNodeWithText("Margherita · 8.50 EUR").performClick()
        compose.waitForText("1x Margherita")

        compose.onNodeWithText("Zmeniť predajňu").performClick()
        compose.waitForText("Zmeniť predajňu?")
        // The dialog's text field and the confirm button, told apart by the set-text action.
        // Without !hasSetTextAction, the field would also match hasText once it holds exactly
        // "Zmeniť".
        val confirmField = hasSetTextAction() and hasAnyAncestor(isDialog())
        val confirm = hasText("Zmeniť") and hasClickAction() and !hasSetTextAction()
        compose.onNode(confirmField).performTextInput("zmeniť")
        // Lowercase input leaves the button disabled, so the comparison is case-sensitive.
        compose.onNode(confirm).assertIsNotEnabled()
        // Replacement rather than input, so the field holds only the word and not the earlier text
        // with it appended.
        compose.onNode(confirmField).performTextReplacement("Zmeniť")
        compose.onNode(confirm).performClick()
        compose.waitForText("Vyberte predajňu")
        compose.onNodeWithText("1x Margherita").assertDoesNotExist()
        // Changing store removes the saved store for the user, so the next start shows the picker.
        assertNull(prefs.getString("store_for_user_u-anna", null))
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheCallRetried() {
        // Signs in directly against the server to get a valid refresh token for the app to use.
        val (_, auth) = stubCall("${server.url}/auth/v1/token?grant_type=password", "POST",
            """{"email":"anna@pos.test","password":"heslo123"}""", mapOf("apikey" to ANON_KEY))
        val refresh = Regex("\"refresh_token\": \"([^\"]+)\"").find(auth)!!.groupValues[1]
        // Prefills a complete session whose access token the test expects the app to replace; the
        // refresh_token entry is the real one obtained above.
        provision(server, mapOf("access_token" to "at_expired", "refresh_token" to refresh, "user_id" to "u-anna",
            "staff_email" to "anna@pos.test", "store_for_user_u-anna" to "s-centrum"))
        launchPos()
        compose.waitForText("Margherita · 8.50 EUR")
        // The menu may load before the refresh finishes, so the test polls the stored token.
        compose.waitUntilTrue("token refreshed") { prefs.getString("access_token", null) != "at_expired" }
        compose.onNodeWithText("Telefón").performTextInput("0905")
        compose.waitForText("120 b.")
        // A successful refresh also replaces the stored refresh token, not just the access token.
        assertNotEquals(refresh, prefs.getString("refresh_token", null))
    }

    @Test
    fun failedRefreshReturnsToLoginAndKeepsTheEmail() {
        // No access token, and a refresh token that the test expects the server to reject.
        provision(server, mapOf("refresh_token" to "rt_revoked", "user_id" to "u-anna", "staff_email" to "anna@pos.test"))
        launchPos()
        compose.waitForText("Zadajte heslo — stačí raz za smenu")
        compose.onNodeWithText("anna@pos.test").assertExists()
        // A rejected refresh removes the stored refresh token, while staff_email stays to prefill
        // the login form.
        assertNull(prefs.getString("refresh_token", null))
    }

    @Test
    fun logOutClearsTheSessionButKeepsTheSavedStore() {
        compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        compose.onNodeWithText("Nastavenia").performClick()
        compose.onNodeWithText("Odhlásiť").performClick()
        compose.waitForText("Prihlásenie")
        assertNull(prefs.getString("access_token", null))
        // Logging out removes the active store as well as the token, but the per-user saved store
        // stays for the next sign-in.
        assertNull(prefs.getString("active_store_id", null))
        assertEquals("s-centrum", prefs.getString("store_for_user_u-anna", null))
    }
}
