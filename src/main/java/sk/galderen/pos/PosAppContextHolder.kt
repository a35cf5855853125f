package sk.galderen.pos

import android.content.Context

/**
 * Application Context, set by MainActivity.onCreate before App() runs.
 */
object PosAppContextHolder {
    lateinit var context: Context
}
