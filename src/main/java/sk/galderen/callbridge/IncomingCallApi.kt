/*
 * Sends incoming-call records to a store API over Ktor: postIncomingCall creates a call and
 * returns its server id, and patchIncomingCall later updates that call's status. Both paths first
 * check configuration and credentials. They then build a JSON request whose auth header comes from
 * applyAuth, and retry once after a 401 if CallBridgeAuthHolder refreshes the staff token. A
 * non-blank device token takes precedence and is never refreshed, so the retry is only attempted
 * without one. Failures are logged and reported as null or false, not thrown.
 */
package sk.galderen.callbridge

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable

class IncomingCallApi(
    private val client: HttpClient,
    private val apiBaseUrl: String,
    private val storeId: String,
    /** Per-device token sent as X-Call-Bridge-Token. When non-blank it takes precedence over the staff access token. */
    private val deviceToken: String?,
    /** Sent along with each created call. */
    private val deviceId: String?,
) : IncomingCallPoster {

    companion object {
        private const val TAG = "IncomingCallApi"
    }

    /** POST /stores/:storeId/incoming-calls; returns created call id or null. */
    override suspend fun postIncomingCall(phone: String, status: String): String? {
        return postCall(phone, status)?.id
    }

    /** PATCH /incoming-calls/:id with the new status. */
    override suspend fun patchIncomingCall(callId: String, status: String): Boolean {
        return patchCall(callId, status)
    }

    private suspend fun postCall(phone: String, status: String): IncomingCallDto? {
        // A missing base URL, store id or credential skips the request entirely, and the caller
        // just sees null.
        if (apiBaseUrl.isBlank() || storeId.isBlank() || !hasAuth()) {
            Log.w(
                TAG,
                "Skip POST phone=$phone apiBlank=${apiBaseUrl.isBlank()} " +
                    "storeBlank=${storeId.isBlank()} auth=${hasAuth()}",
            )
            return null
        }
        var response = executePost(phone, status)
        // Only the staff bearer token can be refreshed, so a 401 under a device token is not
        // retried. The retry happens at most once, and a second 401 falls through to the failure
        // branch below.
        if (response.status == HttpStatusCode.Unauthorized && deviceToken.isNullOrBlank()) {
            if (CallBridgeAuthHolder.refreshAccessToken()) {
                response = executePost(phone, status)
            }
        }
        // 204 counts as success, so it has to be handled before the isSuccess check. The server
        // uses it to decline the call, and no body is read.
        if (response.status == HttpStatusCode.NoContent) {
            Log.w(TAG, "POST ignored by server for phone=$phone (hidden/invalid)")
            return null
        }
        if (!response.status.isSuccess()) {
            Log.w(TAG, "POST failed phone=$phone status=${response.status}")
            return null
        }
        return response.body<IncomingCallDto?>()
    }

    private suspend fun patchCall(callId: String, status: String): Boolean {
        // Unlike POST, a blank store id does not block the request, because the URL uses only the
        // call id.
        if (apiBaseUrl.isBlank() || !hasAuth()) return false
        var response = executePatch(callId, status)
        if (response.status == HttpStatusCode.Unauthorized && deviceToken.isNullOrBlank()) {
            if (CallBridgeAuthHolder.refreshAccessToken()) {
                response = executePatch(callId, status)
            }
        }
        if (!response.status.isSuccess()) {
            Log.w(TAG, "PATCH failed callId=$callId status=${response.status}")
        }
        return response.status.isSuccess()
    }

    private suspend fun executePost(phone: String, status: String): HttpResponse =
        client.post("$apiBaseUrl/stores/$storeId/incoming-calls") {
            contentType(ContentType.Application.Json)
            applyAuth(this)
            setBody(CreateIncomingCallDto(phone = phone, status = status, deviceId = deviceId))
        }

    private suspend fun executePatch(callId: String, status: String): HttpResponse =
        client.patch("$apiBaseUrl/incoming-calls/$callId") {
            contentType(ContentType.Application.Json)
            applyAuth(this)
            setBody(UpdateIncomingCallDto(status = status))
        }

    /**
     * True if either credential exists. applyAuth then chooses which one to send.
     */
    private fun hasAuth(): Boolean =
        !resolveStaffAccessToken().isNullOrBlank() || !deviceToken.isNullOrBlank()

    /**
     * Read from the provider on every call, so the retry after a refresh picks up the new token. A
     * whitespace-only value counts as absent.
     */
    private fun resolveStaffAccessToken(): String? =
        CallBridgeAuthHolder.staffAccessTokenProvider().trim().ifBlank { null }

    /**
     * Sends exactly one credential: the device token header if it is set, otherwise a Bearer
     * header, or none if both are blank.
     */
    private fun applyAuth(builder: HttpRequestBuilder) {
        if (!deviceToken.isNullOrBlank()) {
            builder.header("X-Call-Bridge-Token", deviceToken)
        } else {
            resolveStaffAccessToken()?.let { builder.header("Authorization", "Bearer $it") }
        }
    }

    @Serializable
    private data class CreateIncomingCallDto(
        val phone: String,
        val status: String,
        val deviceId: String? = null,
    )

    @Serializable
    private data class UpdateIncomingCallDto(val status: String)

    @Serializable
    private data class IncomingCallDto(val id: String)
}
