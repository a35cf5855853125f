/*
 * Covers the incoming-calls feed. The UI test opens the store with one call already posted and
 * pushes a second while the test runs. It then checks that the list puts the newest call first and
 * that picking a call fills the customer. A client-level test checks that creating a call updates
 * or closes the open rows of the same number. The last test checks PhoneNormalizer's conversion to
 * E.164. Calls are posted over HTTP with a staff token, so they reach the app only through the
 * server.
 */
package sk.galderen.pos

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sk.galderen.pos.api.IncomingCallStatus
import sk.galderen.pos.incoming.IncomingCallsClient
import sk.galderen.pos.incoming.PhoneNormalizer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class IncomingCallsTest {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Posts a RINGING call for the phone exactly as typed, so the server has to normalise it.
     */
    private fun postCall(token: String, phone: String) = stubCall(
        "${server.url}/stores/s-centrum/incoming-calls", "POST", """{"phone":"$phone","status":"RINGING"}""",
        mapOf("Authorization" to "Bearer $token"),
    )

    @Test
    fun feedListsCallsNewestFirstAndAPickedCallFillsThePhone() {
        val token = staffToken(server)
        postCall(token, "0905 333 444")
        compose.openStore(server)
        // The button label carries the number of calls, one so far.
        compose.waitForText("Hovory (1)")
        // Realtime push: the main looper runs, but its clock stands still, so no poll fires.
        Thread.sleep(1_500).also { compose.waitForIdle() }
        postCall(token, "0905111222")
        // The main looper is drained by hand for up to 15 seconds until the counter shows two
        // calls. This loop asserts nothing: if time runs out, the click on the next line fails.
        val end = System.currentTimeMillis() + 15_000
        while (compose.onAllNodesWithText("Hovory (2)").fetchSemanticsNodes().isEmpty() && System.currentTimeMillis() < end) {
            // idle() runs the queued main-thread work without moving the looper clock forward, so
            // only the push, not a timed poll, can deliver the call.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        compose.onNodeWithText("Hovory (2)").performClick()
        // Compares the vertical positions of the two rows: the newer call must lie higher on the
        // screen.
        val newest = compose.onNodeWithText("+421905111222").fetchSemanticsNode().boundsInRoot.top
        val older = compose.onNodeWithText("+421905333444").fetchSemanticsNode().boundsInRoot.top
        assertTrue("newest call first", newest < older)
        compose.onNodeWithText("+421905111222").performClick()
        // Picking a call puts its number into the phone lookup, which shows the matched customer's
        // points.
        compose.waitForText("120 b.")
        // Picking a call also closes the feed.
        compose.onNodeWithText("+421905333444").assertDoesNotExist()
        // The counter button toggles the feed: the first click opens it, the second closes it.
        compose.onNodeWithText("Hovory (2)").performClick()
        compose.waitForText("+421905333444")
        compose.onNodeWithText("Hovory (2)").performClick()
        compose.waitForNoText("+421905333444")
    }

    @Test
    fun createCallUpdatesAnOpenCallAndEndClosesEveryOpenOne() = runBlocking {
        val client = IncomingCallsClient(server.url, ANON_KEY, staffToken(server))
        val first = client.createCall("s-centrum", "0905 111 222", IncomingCallStatus.RINGING, "dev-1")!!
        // The same number in another format, while its row is still open, returns the same id and
        // changes that row's status.
        assertEquals(first, client.createCall("s-centrum", "+421905111222", IncomingCallStatus.ACTIVE, "dev-1"))
        val rows = client.listCalls("s-centrum")!!
        assertEquals(listOf(IncomingCallStatus.ACTIVE), rows.map { it.status })

        // Two open rows of one number (e.g. from two paths): MISSED closes both.
        val token = staffToken(server)
        // Writes a second open RINGING row for the number straight to the REST table, with the
        // anonymous key as apikey and the staff token as bearer.
        stubCall("${server.url}/rest/v1/incoming_calls", "POST", """{"storeId":"s-centrum","phone":"+421905111222","status":"RINGING"}""",
            mapOf("apikey" to ANON_KEY, "Authorization" to "Bearer $token"))
        // A MISSED status for the number closes both open rows.
        client.createCall("s-centrum", "0905111222", IncomingCallStatus.MISSED, "dev-1")
        assertEquals(setOf(IncomingCallStatus.MISSED), client.listCalls("s-centrum")!!.map { it.status }.toSet())

        // With nothing open a new ring is a new row; a hidden number gives none.
        assertNotEquals(first, client.createCall("s-centrum", "0905111222", IncomingCallStatus.RINGING, null))
        // An empty phone creates nothing and gives null.
        assertNull(client.createCall("s-centrum", "", IncomingCallStatus.RINGING, null))
        client.close()
    }

    @Test
    fun phoneNumbersAreNormalizedToE164() {
        // A leading 0, a 00421 prefix and a bare nine-digit number all become +421. Spaces are
        // dropped.
        assertEquals("+421905111222", PhoneNormalizer.normalize("0905 111 222"))
        assertEquals("+421905111222", PhoneNormalizer.normalize("00421 905 111 222"))
        assertEquals("+421905111222", PhoneNormalizer.normalize("905111222"))
        // A number that already has a foreign country code keeps it, and its spaces and dashes are
        // removed.
        assertEquals("+431234567", PhoneNormalizer.normalize("+43 1 234-567"))
        // A number too short to be valid and a non-numeric string both give null.
        assertNull(PhoneNormalizer.normalize("+123"))
        assertNull(PhoneNormalizer.normalize("anonymous"))
    }
}
