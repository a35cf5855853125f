/*
 * Launches the till against the server process, waits for the login screen, and saves a screenshot
 * of the window as a PNG. It uses native graphics so that PixelCopy can read real pixels from the
 * window.
 */
package sk.galderen.pos

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command (tools/start.sh): not part of `mvn test`'s default set. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
class StartApp {
    @get:Rule val server = StubServer()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        provision(server)
        var activity: Activity? = null
        // onActivity hands over the launched activity so its window can be captured.
        launchPos().onActivity { activity = it }
        compose.waitForText("Prihlásenie")
        val window = activity!!.window
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result = -1
        // The callback is posted to the main looper, so result stays -1 until the looper runs.
        PixelCopy.request(window, Rect(0, 0, view.width, view.height), bitmap, { result = it }, Handler(Looper.getMainLooper()))
        // Running the paused main looper delivers the callback before result is checked.
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        val out = File(System.getProperty("user.dir"), "target/screenshots/start.png")
        // Creates target/screenshots if it does not exist before the file is written.
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
