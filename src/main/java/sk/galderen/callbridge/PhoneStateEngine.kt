/*
 * Turns the platform's call-state callbacks into the post and patch calls for one call at a time.
 * A listener, registered from the main looper, pushes each state and number pair into an unbounded
 * channel. A single coroutine drains that channel in arrival order and keeps the phone, call id
 * and answered flag as local state. stop unregisters the listener and closes the channel, which
 * ends that loop.
 */
package sk.galderen.callbridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Watches the phone's call state and posts RINGING with the caller's number, ACTIVE once
 * answered, then ENDED, or MISSED when the call was never answered.
 */
class PhoneStateEngine(
    private val context: Context,
    private val scope: CoroutineScope,
    private val poster: IncomingCallPoster,
    private val onSynced: suspend () -> Unit = {},
) {
    private val events = Channel<Pair<Int, String?>>(Channel.UNLIMITED)
    private var listener: PhoneStateListener? = null

    @Suppress("DEPRECATION")
    fun start() {
        val telephony = context.getSystemService(TelephonyManager::class.java) ?: return
        // The listener needs a looper thread; events are handled in order by one coroutine.
        Handler(Looper.getMainLooper()).post {
            val created = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    // trySend on an unlimited channel fails only after the channel is closed, so
                    // callbacks that arrive after stop are dropped.
                    events.trySend(state to phoneNumber)
                }
            }
            listener = created
            telephony.listen(created, PhoneStateListener.LISTEN_CALL_STATE)
        }
        scope.launch {
            var phone: String? = null
            var callId: String? = null
            var answered = false
            for ((state, number) in events) {
                when (state) {
                    TelephonyManager.CALL_STATE_RINGING -> {
                        // A RINGING event without a usable number is skipped, and phone stays
                        // null, so the OFFHOOK and IDLE events of that call are skipped too.
                        phone = number?.takeIf { it.isNotBlank() } ?: continue
                        answered = false
                        callId = poster.postIncomingCall(phone, "RINGING")
                    }
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        // An outgoing call reaches OFFHOOK with no RINGING before it, so phone is
                        // null and nothing is posted.
                        val ringing = phone ?: continue
                        answered = true
                        // If the RINGING post returned no id, the call is created here as ACTIVE
                        // instead of being patched.
                        if (callId != null) poster.patchIncomingCall(callId, "ACTIVE")
                        else callId = poster.postIncomingCall(ringing, "ACTIVE")
                    }
                    TelephonyManager.CALL_STATE_IDLE -> {
                        val ended = phone ?: continue
                        // RINGING followed by IDLE leaves answered false and reports MISSED.
                        // RINGING, OFFHOOK and IDLE report ENDED.
                        val status = if (answered) "ENDED" else "MISSED"
                        if (callId != null) poster.patchIncomingCall(callId, status)
                        else poster.postIncomingCall(ended, status)
                        phone = null
                        callId = null
                    }
                }
                // Runs after each handled event. An event skipped by continue never reaches it.
                onSynced()
            }
        }
    }

    @Suppress("DEPRECATION")
    fun stop() {
        listener?.let { context.getSystemService(TelephonyManager::class.java)?.listen(it, PhoneStateListener.LISTEN_NONE) }
        listener = null
        // After close, the loop still handles the events already buffered and then ends.
        events.close()
    }
}
