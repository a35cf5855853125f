package sk.galderen.callbridge

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Watches the call log and posts each new incoming (as ENDED) or missed (as MISSED) entry once.
 */
class CallLogSyncEngine(
    private val context: Context,
    private val scope: CoroutineScope,
    private val poster: IncomingCallPoster,
    private val onSynced: suspend () -> Unit = {},
) {
    private val mutex = Mutex()
    private var lastSeenId = 0L
    private var observer: ContentObserver? = null

    fun start() {
        // Entries already in the log when the sync starts are not posted.
        lastSeenId = query(null).firstOrNull()?.id ?: 0L
        val created = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                scope.launch { sync() }
            }
        }
        observer = created
        context.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, created)
    }

    fun stop() {
        observer?.let { context.contentResolver.unregisterContentObserver(it) }
        observer = null
    }

    /** Posts the newest incoming or missed entry; true when the poster created or matched a call. */
    suspend fun forceSyncLatest(): Boolean {
        val latest = query(null).firstOrNull() ?: return false
        return poster.postIncomingCall(latest.number, latest.status) != null
    }

    private suspend fun sync() = mutex.withLock {
        val fresh = query(lastSeenId).reversed()
        for (entry in fresh) {
            poster.postIncomingCall(entry.number, entry.status)
            lastSeenId = entry.id
        }
        if (fresh.isNotEmpty()) onSynced()
    }

    /** Incoming and missed entries with a number, newest first, after afterId when given. */
    private fun query(afterId: Long?): List<Entry> {
        val types = "${CallLog.Calls.TYPE} IN (${CallLog.Calls.INCOMING_TYPE}, ${CallLog.Calls.MISSED_TYPE})"
        val selection = if (afterId == null) types else "$types AND ${CallLog.Calls._ID} > ?"
        val cursor = runCatching {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE),
                selection,
                afterId?.let { arrayOf(it.toString()) },
                "${CallLog.Calls._ID} DESC",
            )
        }.getOrNull() ?: return emptyList()
        return cursor.use {
            buildList {
                while (it.moveToNext()) {
                    val number = it.getString(1)?.takeIf { n -> n.isNotBlank() } ?: continue
                    val status = if (it.getInt(2) == CallLog.Calls.MISSED_TYPE) "MISSED" else "ENDED"
                    add(Entry(it.getLong(0), number, status))
                }
            }
        }
    }

    private data class Entry(val id: Long, val number: String, val status: String)
}
