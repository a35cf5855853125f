package sk.galderen.callbridge

/**
 * Where the call bridge sends calls: the order API (IncomingCallApi) or the database
 * (CallLogSyncPlatform). Statuses are IncomingCallStatus names.
 */
interface IncomingCallPoster {
    /** Returns the id of the created or matched call, or null when nothing was created. */
    suspend fun postIncomingCall(phone: String, status: String): String?

    suspend fun patchIncomingCall(callId: String, status: String): Boolean
}
