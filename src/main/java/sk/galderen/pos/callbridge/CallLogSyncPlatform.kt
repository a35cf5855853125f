/*
 * Runs call-log and phone-state engines that report calls through the supplied post and patch
 * suspend functions, and offers a one-off sync. start builds one poster, stores it and replaces
 * both engines. stop tears the engines down and clears the poster. forceSync only works between
 * the two, using the stored poster with a fresh engine.
 */
package sk.galderen.pos.callbridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import sk.galderen.callbridge.CallBridgeController
import sk.galderen.callbridge.CallLogSyncEngine
import sk.galderen.callbridge.IncomingCallPoster
import sk.galderen.callbridge.PhoneStateEngine
import sk.galderen.pos.PosAppContextHolder

internal object CallLogSyncPlatform {
    private var callLogEngine: CallLogSyncEngine? = null
    private var phoneStateEngine: PhoneStateEngine? = null
    private var poster: IncomingCallPoster? = null

    fun start(
        scope: CoroutineScope,
        postCall: suspend (phone: String, status: String) -> String?,
        patchCall: suspend (callId: String, status: String) -> Boolean,
        onSynced: suspend () -> Unit,
    ) {
        val context = PosAppContextHolder.context ?: return

        // Without phone permissions it returns early, and any engines from an earlier start keep
        // running.
        if (!CallBridgeController.hasRequiredPhonePermissions(context)) {
            return
        }

        val callPoster = object : IncomingCallPoster {
            override suspend fun postIncomingCall(phone: String, status: String): String? =
                postCall(phone, status)

            override suspend fun patchIncomingCall(callId: String, status: String): Boolean =
                patchCall(callId, status)
        }
        poster = callPoster

        val appContext = context.applicationContext
        // Errors are swallowed, so if the phone-state engine fails, the call-log engine that
        // already started stays active.
        runCatching {
            callLogEngine?.stop()
            callLogEngine = CallLogSyncEngine(appContext, scope, callPoster, onSynced).also { it.start() }

            phoneStateEngine?.stop()
            phoneStateEngine = PhoneStateEngine(appContext, scope, callPoster, onSynced).also { it.start() }
        }
    }

    fun stop() {
        phoneStateEngine?.stop()
        phoneStateEngine = null
        callLogEngine?.stop()
        callLogEngine = null
        poster = null
    }

    suspend fun forceSync(): Boolean {
        val context = PosAppContextHolder.context ?: return false
        val callPoster = poster ?: return false
        // The one-off engine runs on its own IO scope, apart from the running engines, and gets no
        // onSynced callback.
        val tempScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val engine = CallLogSyncEngine(context.applicationContext, tempScope, callPoster)
        return engine.forceSyncLatest()
    }
}
