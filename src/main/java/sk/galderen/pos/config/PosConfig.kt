/*
 * Keeps terminal settings and the signed-in staff session in a Settings key-value store, reading
 * each value from storage on every access instead of caching it. Text setters trim their input,
 * and URL setters also strip trailing slashes. Nullable properties remove their key when given
 * null or blank, so their getters never return a blank string. Session methods write the tokens,
 * user id and email together, while the active store is managed separately: a saved store per user
 * lives under a prefixed key and is copied into the active store on save or restore.
 */
package sk.galderen.pos.config

import com.russhwolf.settings.Settings
import kotlin.random.Random
import sk.galderen.pos.auth.AuthSession

/**
 * Konfigurácia a perzistovaná relácia terminálu.
 */
class PosConfig(private val settings: Settings) {

    var apiBaseUrl: String
        get() = settings.getStringOrNull(KEY_API)?.trim()?.trimEnd('/') ?: DEFAULT_API
        set(value) = settings.putString(KEY_API, value.trim().trimEnd('/'))

    /** Aktívna predajňa. */
    var storeId: String?
        get() = settings.getStringOrNull(KEY_ACTIVE_STORE)?.trim()?.takeIf { it.isNotBlank() }
        set(value) {
            // Clearing the key on null or blank keeps the getter's rule that a present value is
            // non-blank.
            if (value.isNullOrBlank()) {
                settings.remove(KEY_ACTIVE_STORE)
            } else {
                settings.putString(KEY_ACTIVE_STORE, value.trim())
            }
        }

    /** user_id prihláseného zamestnanca. */
    var userId: String?
        get() = settings.getStringOrNull(KEY_USER_ID)?.takeIf { it.isNotBlank() }
        set(value) {
            // Unlike storeId, the user id is stored and compared untrimmed, and storeKey and
            // clearSavedStoreForUser use it exactly as given.
            if (value.isNullOrBlank()) settings.remove(KEY_USER_ID) else settings.putString(KEY_USER_ID, value)
        }

    /**
     * Same trimming and fallback rules as apiBaseUrl: a stored empty string is returned as empty
     * instead of the default.
     */
    var supabaseUrl: String
        get() = settings.getStringOrNull(KEY_SUPABASE_URL)?.trim()?.trimEnd('/') ?: DEFAULT_SUPABASE_URL
        set(value) = settings.putString(KEY_SUPABASE_URL, value.trim().trimEnd('/'))

    /** Anon/publishable key; prázdny = DEFAULT_SUPABASE_KEY. */
    var supabaseAnonKey: String
        get() = settings.getStringOrNull(KEY_SUPABASE_KEY)?.trim()
            ?.takeIf { it.isNotBlank() } ?: DEFAULT_SUPABASE_KEY
        set(value) = settings.putString(KEY_SUPABASE_KEY, value.trim())

    var accessToken: String?
        get() = settings.getStringOrNull(KEY_TOKEN)?.takeIf { it.isNotBlank() }
        set(value) {
            if (value.isNullOrBlank()) settings.remove(KEY_TOKEN) else settings.putString(KEY_TOKEN, value)
        }

    var refreshToken: String?
        get() = settings.getStringOrNull(KEY_REFRESH_TOKEN)?.takeIf { it.isNotBlank() }
        set(value) {
            if (value.isNullOrBlank()) settings.remove(KEY_REFRESH_TOKEN)
            else settings.putString(KEY_REFRESH_TOKEN, value)
        }

    var staffEmail: String?
        get() = settings.getStringOrNull(KEY_EMAIL)?.takeIf { it.isNotBlank() }
        set(value) {
            if (value.isNullOrBlank()) settings.remove(KEY_EMAIL) else settings.putString(KEY_EMAIL, value)
        }

    /** Prepínač bridge volaní (default vypnutý). */
    var callBridgeEnabled: Boolean
        get() = settings.getBoolean(KEY_CALL_BRIDGE, false)
        set(value) = settings.putBoolean(KEY_CALL_BRIDGE, value)

    /** Identifikátor terminálu (32 hex znakov, generuje sa raz). */
    val deviceId: String
        get() {
            // A stored value of only whitespace counts as missing and is regenerated.
            val existing = settings.getStringOrNull(KEY_DEVICE_ID)?.trim().orEmpty()
            if (existing.isNotBlank()) return existing
            // Each of the 32 characters is drawn from 16 hex digits, and the result is persisted
            // so later reads return the same id.
            val generated = (1..32).map { "0123456789abcdef".random(Random.Default) }.joinToString("")
            settings.putString(KEY_DEVICE_ID, generated)
            return generated
        }

    /** Uložená predajňa pre daného usera. */
    fun getSavedStoreId(userId: String): String? =
        settings.getStringOrNull(storeKey(userId))?.trim()?.takeIf { it.isNotBlank() }

    /** Uloží predajňu zamestnanca a nastaví ju ako aktívnu. */
    fun saveStoreForUser(userId: String, storeId: String) {
        settings.putString(storeKey(userId), storeId.trim())
        // This goes through the storeId setter, so a blank storeId removes the active store, while
        // the per-user key stores an empty string that getSavedStoreId treats as absent.
        this.storeId = storeId
    }

    /**
     * Zabudne uloženú predajňu zamestnanca. Ak ide o práve prihláseného
     * usera, zahodí aj aktívnu predajňu.
     */
    fun clearSavedStoreForUser(userId: String) {
        settings.remove(storeKey(userId))
        // The active store is dropped only when the forgotten user is the one currently signed in.
        if (this.userId == userId) storeId = null
    }

    /** Pri obnove session načíta uloženú predajňu usera ako aktívnu (bez overenia). */
    fun restoreActiveStoreForUser(userId: String) {
        // When nothing is saved this assigns null, which removes the active store key.
        storeId = getSavedStoreId(userId)
    }

    /**
     * A refresh token alone is enough, so a session with an expired access token still counts.
     */
    fun hasSession(): Boolean =
        !accessToken.isNullOrBlank() || !refreshToken.isNullOrBlank()

    /** Perzistuje session (access+refresh+user+email); active_store sem nepatrí. */
    fun persistSession(session: AuthSession) {
        // Each assignment goes through its setter, so a null or blank field removes its key
        // instead of storing an empty value.
        accessToken = session.accessToken
        refreshToken = session.refreshToken
        userId = session.userId
        staffEmail = session.email
    }

    /** Zmaže session (tokeny/user) aj aktívnu predajňu; per-user uložená predajňa zostáva. */
    fun clearSession() {
        accessToken = null
        refreshToken = null
        staffEmail = null
        userId = null
        // Only the active store is cleared, and the keys built by storeKey survive for the next
        // login.
        storeId = null
    }

    /**
     * For example, user id "42" maps to the key "store_for_user_42".
     */
    private fun storeKey(userId: String) = "${KEY_STORE_PREFIX}$userId"

    companion object {
        const val DEFAULT_API = "http://10.0.2.2:8080"
        const val DEFAULT_SUPABASE_URL = ""
        const val DEFAULT_SUPABASE_KEY = ""

        const val CHANGE_STORE_CONFIRM_WORD = "Zmeniť"

        private const val KEY_API = "api_base_url"
        private const val KEY_SUPABASE_URL = "supabase_url"
        private const val KEY_SUPABASE_KEY = "supabase_anon_key"
        private const val KEY_ACTIVE_STORE = "active_store_id"
        private const val KEY_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_EMAIL = "staff_email"
        private const val KEY_CALL_BRIDGE = "call_bridge_enabled"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_STORE_PREFIX = "store_for_user_"
    }
}
