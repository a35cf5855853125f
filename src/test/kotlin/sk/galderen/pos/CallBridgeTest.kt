/*
 * Checks that the call bridge reports the phone's calls to the server, using an in-memory call-log
 * provider and the shadowed TelephonyManager to produce calls. The first test switches the bridge
 * on in settings and grants READ_CALL_LOG. It then rings, answers and hangs up, and reads the
 * server's incoming-calls list to see what was posted. The second test calls IncomingCallApi
 * directly and swaps the token provider and refresh hook on CallBridgeAuthHolder. The refresh
 * counter shows when a 401 led to a retry.
 */
package sk.galderen.pos

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.telephony.TelephonyManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sk.galderen.callbridge.CallBridgeAuthHolder
import sk.galderen.callbridge.IncomingCallApi
import sk.galderen.pos.callbridge.CallLogSyncPlatform

/** The phone's call log, as Android's call_log provider serves it. */
class FakeCallLogProvider : ContentProvider() {
    /**
     * SQLiteDatabase.create(null) gives a database that exists only in memory, so every provider
     * instance starts with an empty table. Only the number, type and date columns exist, so a
     * projection naming any other call-log column fails in the query.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, date INTEGER)")
    }

    override fun onCreate() = true
    /**
     * The URI is ignored, and projection, selection, arguments and sort order go straight to the
     * one table.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("calls", projection, selection, args, null, null, sort)
    /**
     * An insert with no date stores NULL in that column, because the table has no default.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert("calls", null, values)
        // The change is announced on the call-log URI, so content observers registered there hear
        // about the new row as they would from the platform provider.
        context!!.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        return Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, id.toString())
    }
    /**
     * The test needs only query and insert. Delete and update change nothing and report zero rows.
     */
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CallBridgeTest {
    @get:Rule val server = StubServer()
    /**
     * The empty rule launches no activity. Each test opens the app through openStore.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * These are getters, so each use fetches the current application context and a fresh shadow of
     * its TelephonyManager.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val phone get() = shadowOf(context.getSystemService(TelephonyManager::class.java))

    /**
     * Reads up to 50 incoming calls of the store with a staff token and returns the statuses of
     * rows whose phone matches, in the order the body lists them. The backslash before the
     * interpolated number turns the leading "+" into a literal, so "+421905111222" becomes the
     * pattern \+421905111222. The regex depends on the body formatting "phone" and "status" next
     * to each other with ": " between key and value.
     */
    private fun callsOf(number: String): List<String> {
        val (_, body) = stubCall("${server.url}/stores/s-centrum/incoming-calls?limit=50",
            headers = mapOf("Authorization" to "Bearer ${staffToken(server)}"))
        return Regex("\"phone\": \"\\$number\", \"status\": \"(\\w+)\"").findAll(body).map { it.groupValues[1] }.toList()
    }

    /** forceSync off the main thread, so the app's own sync on the paused main looper can finish. */
    private fun forceSync(): Boolean {
        // The returned Boolean is whatever CallLogSyncPlatform.forceSync answers.
        val sync = java.util.concurrent.CompletableFuture.supplyAsync { runBlocking { CallLogSyncPlatform.forceSync() } }
        compose.waitUntilTrue("forced sync") { sync.isDone }
        // get() rethrows any failure of the sync wrapped in an ExecutionException, so an exception
        // fails the test here.
        return sync.get()
    }

    /**
     * Calling this twice switches the bridge on and then off. onNode(isToggleable()) requires
     * exactly one toggleable node on the settings screen.
     */
    private fun toggleBridgeAndSave() {
        compose.onNodeWithText("Nastavenia").performClick()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Uložiť").performClick()
    }

    @Test
    fun bridgeOnThisPhonePostsCallsAndCallLogUntilSwitchedOff() {
        // The provider has to be registered under the call-log authority before the store opens,
        // so the app's call-log reads and observers reach it.
        Robolectric.setupContentProvider(FakeCallLogProvider::class.java, CallLog.AUTHORITY)
        val scenario = compose.openStore(server)
        compose.waitForText("Margherita · 8.50 EUR")
        // Enabling the bridge is what makes the activity ask for permissions.
        toggleBridgeAndSave()

        var activity: Activity? = null
        scenario.onActivity { activity = it }
        compose.waitUntilTrue("permission request") { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_CALL_LOG))
        // Every requested permission is granted, not only READ_CALL_LOG.
        shadowOf(activity!!.application).grantPermissions(*request.requestedPermissions)
        // An IntArray of zeros reports PERMISSION_GRANTED (0) for each requested permission.
        activity!!.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size))
        // Gives the app a second to act on the granted permissions before any call starts.
        compose.idleFor(1_000)

        // The local number 0905111222 has to reach the server in E.164 form as +421905111222.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "0905111222")
        compose.waitUntilTrue("ringing posted") { callsOf("+421905111222").isNotEmpty() }
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null)
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        // Passes only when at least one row exists and every row of the number is ENDED after
        // off-hook and idle.
        compose.waitUntilTrue("ended") { callsOf("+421905111222").let { it.isNotEmpty() && it.all { s -> s == "ENDED" } } }
        // The label carries a count such as "Hovory (1)", so the match uses a substring.
        compose.onNodeWithText("Hovory", substring = true).performClick()
        compose.waitForText("+421905111222")

        // A call-log entry for a number still ringing closes its open row instead of adding one.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "0905333444")
        compose.waitUntilTrue("second ringing posted") { callsOf("+421905333444").isNotEmpty() }
        // Extra idle time lets any further posting of the ring settle before the snapshot below.
        compose.idleFor(1_000)
        // Builds the expected list: one MISSED for each row the number has now. If the call log
        // added a row, the lengths would differ.
        val closed = callsOf("+421905333444").map { "MISSED" }
        // No date is put, so the fake table stores NULL for it.
        context.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, "0905333444")
            put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
        })
        // Passes only when the missed entry turned the open rows to MISSED without adding a row.
        compose.waitUntilTrue("call log entry posted") { callsOf("+421905333444") == closed }
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        // Once the call is idle, the forced sync returns true and leaves exactly one more MISSED
        // row after the closed ones.
        assertTrue(forceSync())
        assertEquals(closed + "MISSED", callsOf("+421905333444"))

        // The second toggle switches the bridge off.
        toggleBridgeAndSave()
        compose.idleFor(500)
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "0905999888")
        compose.idleFor(1_500)
        // With the bridge off, a ring posts nothing and a forced sync returns false.
        assertEquals(emptyList<String>(), callsOf("+421905999888"))
        assertFalse(forceSync())
    }

    @Test
    fun incomingCallApiRules() = runBlocking {
        // ignoreUnknownKeys lets the responses carry fields that the client's types do not
        // declare.
        val client = HttpClient { install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) } }
        val staff = staffToken(server)
        // Counts refresh calls so the test can tell which 401s were retried.
        var refreshes = 0
        // The staff token starts as one the server rejects. A refresh swaps in the valid staff
        // token and reports success.
        CallBridgeAuthHolder.staffAccessTokenProvider = { "at_expired" }
        CallBridgeAuthHolder.refreshAccessToken = {
            refreshes++
            CallBridgeAuthHolder.staffAccessTokenProvider = { staff }
            true
        }
        // A 401 on the staff token is retried once after a refresh.
        val staffApi = IncomingCallApi(client, server.url, "s-centrum", null, "dev-1")
        // The first post gets a 401, refreshes once and succeeds on the retry.
        assertNotNull(staffApi.postIncomingCall("0905111222", "RINGING"))
        assertEquals(1, refreshes)
        // 204 for a hidden number gives null.
        assertNull(staffApi.postIncomingCall("anonymous", "RINGING"))

        // A device token wins over the staff token, and its 401 is not retried.
        val (_, created) = stubCall("${server.url}/stores/s-centrum/call-bridge/devices", "POST", """{"label":"Kasa"}""",
            mapOf("Authorization" to "Bearer $staff"))
        // Pulls the device token out of the creation response body.
        val deviceToken = Regex("\"token\": \"([^\"]+)\"").find(created)!!.groupValues[1]
        // The staff token is made invalid again, so the success on the next line can come only
        // from the device token.
        CallBridgeAuthHolder.staffAccessTokenProvider = { "at_expired" }
        val callId = IncomingCallApi(client, server.url, "s-centrum", deviceToken, "dev-2").postIncomingCall("0905333444", "RINGING")
        assertNotNull(callId)
        // A rejected device token gives null, and the refresh count is still 1, so no refresh or
        // retry happened.
        assertNull(IncomingCallApi(client, server.url, "s-centrum", "cb_revoked", "dev-2").postIncomingCall("0905333444", "MISSED"))
        assertEquals(1, refreshes)
        // Patching by call id succeeds with an empty store argument and the device token.
        assertTrue(IncomingCallApi(client, server.url, "", deviceToken, null).patchIncomingCall(callId!!, "ACTIVE"))

        // Nothing is sent without a base URL, a store or any credential.
        assertNull(IncomingCallApi(client, "", "s-centrum", deviceToken, null).postIncomingCall("0905333444", "RINGING"))
        assertNull(IncomingCallApi(client, server.url, "", deviceToken, null).postIncomingCall("0905333444", "RINGING"))
        // A staff token of a single space counts as no credential at all.
        CallBridgeAuthHolder.staffAccessTokenProvider = { " " }
        assertNull(IncomingCallApi(client, server.url, "s-centrum", null, null).postIncomingCall("0905333444", "RINGING"))
        // None of the refused requests above triggered a refresh.
        assertEquals(1, refreshes)
        client.close()
    }
}
