/*
 * Builds a Settings store backed by private SharedPreferences, and needs
 * PosAppContextHolder.context set first.
 */
package sk.galderen.pos

import android.content.Context
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings

fun createPlatformSettings(): Settings {
    val context = PosAppContextHolder.context
    val prefs = context.getSharedPreferences("box66_pos", Context.MODE_PRIVATE)
    return SharedPreferencesSettings(prefs)
}
