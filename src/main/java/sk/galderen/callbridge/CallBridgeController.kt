/*
 * Starts and stops the phone-side call bridge as one process-wide instance. start builds a JSON
 * HTTP client, an IO coroutine scope and an IncomingCallApi from the session, then creates and
 * starts a PhoneStateEngine with them. The three fields keep whatever the last start created, so
 * stop can release it. start calls stop first, so a second start replaces the running engine
 * instead of adding another. The permission checks are separate, and start does not call them.
 */
package sk.galderen.callbridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json

/**
 * Runs the bridge on this phone: a PhoneStateEngine posting through IncomingCallApi.
 */
object CallBridgeController {
    private var engine: PhoneStateEngine? = null
    private var scope: CoroutineScope? = null
    private var client: HttpClient? = null

    /** Every permission MainActivity asks for the bridge. */
    fun hasPermissions(context: Context): Boolean =
        hasRequiredPhonePermissions(context) &&
            granted(context, Manifest.permission.READ_PHONE_NUMBERS) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(context, Manifest.permission.POST_NOTIFICATIONS))

    /** Call state with the caller's number, and the call log. */
    fun hasRequiredPhonePermissions(context: Context): Boolean =
        granted(context, Manifest.permission.READ_PHONE_STATE) &&
            granted(context, Manifest.permission.READ_CALL_LOG)

    fun start(context: Context, session: CallBridgeSession) {
        // Releasing the previous engine, scope and client first keeps at most one phone-state
        // listener registered.
        stop(context)
        val httpClient = HttpClient {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        }
        // SupervisorJob stops one failing child coroutine from cancelling the rest of this scope.
        val engineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val api = IncomingCallApi(httpClient, session.apiBaseUrl, session.storeId, null, session.deviceId)
        client = httpClient
        scope = engineScope
        engine = PhoneStateEngine(context.applicationContext, engineScope, api).also { it.start() }
    }

    fun stop(context: Context) {
        // The engine stops first so that its listener is unregistered before its coroutine's scope
        // is cancelled and the client it posts with is closed.
        engine?.stop()
        engine = null
        scope?.cancel()
        scope = null
        client?.close()
        client = null
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
