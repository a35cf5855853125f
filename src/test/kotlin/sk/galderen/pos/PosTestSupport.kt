/*
 * Test helpers that start the Python server script as a separate process for each test, fill the
 * app's shared preferences so the till talks to it, and drive the Compose UI under Robolectric's
 * paused main looper. A test typically sets up the server through StubServer, calls provision or
 * openStore, and then launches MainActivity. Every wait moves the looper forward in 100 ms steps
 * and sleeps briefly in real time, so that network replies from the other process can arrive.
 * stubCall and staffToken call the same server directly, so a test can check state on the server
 * side without going through the UI.
 */
package sk.galderen.pos

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/** The stand-in server of stubs/, one copy per test on a free port. */
class StubServer : ExternalResource() {
    /**
     * Set in before(); using it earlier throws because the property is lateinit.
     */
    private lateinit var process: Process
    /**
     * Stays 0 until before() has read the port the script reports, so url is only meaningful after
     * that.
     */
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port"

    override fun before() {
        val script = File(System.getProperty("user.dir"), "stubs/server.py")
        // Stderr is inherited so the script's errors show in the test output; stdout is kept as a
        // pipe so the port can be read from it.
        process = ProcessBuilder("python3", script.path, "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Blocks until the script writes its first line, which must be just the port number;
        // anything else fails in toInt().
        port = process.inputStream.bufferedReader().readLine().trim().toInt()
    }

    override fun after() {
        // Closes the script's stdin first, then destroys the process and waits at most 5 seconds
        // for it to end.
        process.outputStream.close()
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}

const val ANON_KEY = "stand-in-anon-key"

/** The app's own preferences (createPlatformSettings). */
fun tillPrefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("box66_pos", Context.MODE_PRIVATE)

/** Provisions the till like the README does: preferences pointing at the stand-in. */
fun provision(server: StubServer, extra: Map<String, String> = emptyMap()) {
    // clear() on the same editor empties the old preferences before these puts take effect. The
    // apply block here is Kotlin's scope function, not SharedPreferences.apply, so the extra
    // entries go into the same editor. commit() writes synchronously, so the values are in place
    // before the activity is launched.
    tillPrefs().edit().clear()
        .putString("api_base_url", server.url)
        .putString("supabase_url", server.url)
        .putString("supabase_anon_key", ANON_KEY)
        .apply { extra.forEach { (k, v) -> putString(k, v) } }
        .commit()
}

fun launchPos(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Runs the paused main looper (and its delays) until the condition holds. */
fun ComposeTestRule.waitUntilTrue(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The timeout is measured in wall-clock time, while each pass moves the looper's clock ahead
    // by 100 ms.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) {
            // Counts the children of the root nodes, and this count is added to the failure
            // message.
            val shown = onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { it.children }.size
            throw AssertionError("timed out waiting for $what; on screen: " +
                onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text) } + " ($shown)")
        }
        // Runs tasks and delays that are due within the next 100 ms on the paused looper, then
        // lets Compose settle. The 15 ms real sleep gives the server process and I/O threads time
        // to reply.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        waitForIdle()
        Thread.sleep(15)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntilTrue("\"$text\"", timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false) =
    waitUntilTrue("no \"$text\"") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

/** One HTTP call to the stand-in, as another client of it would make: (status, body). */
fun stubCall(url: String, method: String = "GET", body: String? = null, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
    val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
    connection.requestMethod = method
    headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    // Reading responseCode sends the request and waits for the reply.
    val status = connection.responseCode
    // For 4xx and 5xx replies HttpURLConnection throws from inputStream, so the error stream is
    // read instead; if it is null the body is "".
    val stream = if (status < 400) connection.inputStream else connection.errorStream
    return status to (stream?.bufferedReader()?.readText() ?: "")
}

/** A staff access token from the stand-in's auth. */
fun staffToken(server: StubServer, email: String = "anna@pos.test", password: String = "heslo123"): String {
    // Posts the credentials with the anon key as the apikey header, the same way the app is
    // provisioned.
    val (_, body) = stubCall("${server.url}/auth/v1/token?grant_type=password", "POST",
        """{"email":"$email","password":"$password"}""", mapOf("apikey" to ANON_KEY))
    // The pattern needs a space after the colon, so it only matches JSON written with that
    // spacing. If nothing matches, !! throws and the test fails.
    return Regex("\"access_token\": \"([^\"]+)\"").find(body)!!.groupValues[1]
}

/** Signs in as Anna and opens the given store from the picker. */
fun ComposeTestRule.openStore(server: StubServer, store: String = "Centrum · Bratislava"): ActivityScenario<MainActivity> {
    // Calls provision itself, so a caller must not provision beforehand with extra values it wants
    // to keep.
    provision(server)
    val scenario = launchPos()
    waitForText("Prihlásenie")
    onNodeWithText("E-mail").performTextInput("anna@pos.test")
    onNodeWithText("Heslo").performTextInput("heslo123")
    onNodeWithText("Prihlásiť").performClick()
    waitForText(store)
    onNodeWithText(store).performClick()
    return scenario
}

/** Looks up Jana by phone and picks her from the results. */
fun ComposeTestRule.pickJana() {
    // Types a partial number and waits for the result row showing 120 points before clicking the
    // full number.
    onNodeWithText("Telefón").performTextInput("0905")
    waitForText("120 b.")
    onNodeWithText("+421905111222").performClick()
    waitForText("Vernostné body: 120")
}

fun ComposeTestRule.setApiUrl(url: String) {
    // Does not wait afterwards; the caller waits for whatever screen the save leads to.
    onNodeWithText("Nastavenia").performClick()
    onNodeWithText("API URL").performTextReplacement(url)
    onNodeWithText("Uložiť").performClick()
}

fun ComposeTestRule.slideToSubmit() {
    // Scrolls the slider into view first, then drags 3000 px to the right of its centre over 400
    // ms, far past its width.
    onNodeWithText("Potiahnite pre odoslanie").performScrollTo().performTouchInput {
        swipe(center, Offset(center.x + 3000f, center.y), 400)
    }
}

/** Lets the paused main looper run for the given time, e.g. past a debounce. */
fun ComposeTestRule.idleFor(ms: Long) {
    // Integer division: 500 ms gives 5 steps, 150 ms gives 1, and anything under 100 ms gives
    // none, so only waitForIdle runs.
    repeat((ms / 100).toInt()) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(15)
    }
    waitForIdle()
}
