package sk.galderen.pos

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/** The stand-in server of stubs/, one copy per test on a free port. */
class StubServer : ExternalResource() {
    private lateinit var process: Process
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port"

    override fun before() {
        val script = File(System.getProperty("user.dir"), "stubs/server.py")
        process = ProcessBuilder("python3", script.path, "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        port = process.inputStream.bufferedReader().readLine().trim().toInt()
    }

    override fun after() {
        process.outputStream.close()
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}

const val ANON_KEY = "stand-in-anon-key"

/** Provisions the till like the README does: preferences pointing at the stand-in. */
fun provision(server: StubServer, extra: Map<String, String> = emptyMap()) {
    val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("box66_pos", Context.MODE_PRIVATE)
    prefs.edit().clear()
        .putString("api_base_url", server.url)
        .putString("supabase_url", server.url)
        .putString("supabase_anon_key", ANON_KEY)
        .apply { extra.forEach { (k, v) -> putString(k, v) } }
        .commit()
}

fun launchPos(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Runs the paused main looper (and its delays) until the condition holds. */
fun ComposeTestRule.waitUntilTrue(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) {
            val shown = onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { it.children }.size
            throw AssertionError("timed out waiting for $what; on screen: " +
                onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text) } + " ($shown)")
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        waitForIdle()
        Thread.sleep(15)
    }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntilTrue("\"$text\"", timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false) =
    waitUntilTrue("no \"$text\"") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
