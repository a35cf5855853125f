/*
 * Wraps one shared Ktor HTTP client for the order backend at baseUrl, covering menus, orders,
 * customer and place lookups, delivery quotes, incoming calls and call-bridge devices. Each call
 * builds a URL from baseUrl plus path segments and sends it. Most calls decode a 2xx body into
 * their response type and turn any other status into an ApiException whose text comes from
 * parseErrorResponse. Staff endpoints pass through applyStaffAuth, which throws before sending
 * when no token is set. ping, getMenu and placeOrder send no Authorization header.
 */
package sk.galderen.pos.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class OrderApiClient(
    private val baseUrl: String,
    private val accessToken: String? = null
) {
    /**
     * Responses may carry keys the DTOs lack without failing decoding. Default-valued fields are
     * still written into request bodies, and loosely formatted JSON is accepted.
     */
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
                isLenient = true
            })
        }
    }

    /**
     * Returns true only for a 2xx from /health. Connection errors and other exceptions become
     * false instead of propagating.
     */
    suspend fun ping(): Boolean {
        return runCatching {
            client.get { url("$baseUrl/health") }.status.isSuccess()
        }.getOrDefault(false)
    }

    /**
     * This is an anonymous read. A missing token does not stop it, unlike the staff calls below.
     */
    suspend fun getMenu(storeId: String): MenuResponse {
        val response = client.get { url("$baseUrl/stores/$storeId/menu") }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    /**
     * Sent without staff auth. placePosOrder differs only by the /pos path suffix and the bearer
     * header.
     */
    suspend fun placeOrder(storeId: String, request: CreateOrderRequest): OrderResponse {
        val response = client.post {
            url("$baseUrl/stores/$storeId/orders")
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    suspend fun placePosOrder(storeId: String, request: CreateOrderRequest): OrderResponse {
        val response = client.post {
            url("$baseUrl/stores/$storeId/orders/pos")
            contentType(ContentType.Application.Json)
            // The auth check runs while the request is being built, so a missing token throws
            // ApiException before anything is sent.
            applyStaffAuth()
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    suspend fun lookupCustomers(storeId: String, query: String?): CustomerLookupResponse {
        val response = client.get {
            url("$baseUrl/stores/$storeId/customers/lookup")
            applyStaffAuth()
            // Ktor's parameter skips null values, so a null query sends no q at all.
            parameter("q", query)
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    suspend fun getCustomerAddresses(storeId: String, customerId: String? = null, phone: String? = null): CustomerAddressesResponse {
        val response = client.get {
            url("$baseUrl/stores/$storeId/customers/addresses")
            applyStaffAuth()
            // Only the identifiers supplied are added, so the caller may filter by customerId, by
            // phone, by both or by neither.
            customerId?.let { parameter("customerId", it) }
            phone?.let { parameter("phone", it) }
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    suspend fun autocompletePlaces(storeId: String, query: String?): PlacesAutocompleteResponse {
        val response = client.get {
            url("$baseUrl/stores/$storeId/places/autocomplete")
            applyStaffAuth()
            parameter("q", query)
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    suspend fun getPlaceDetails(storeId: String, placeId: String): PlaceDetailsResponse {
        val response = client.get {
            url("$baseUrl/stores/$storeId/places/$placeId")
            applyStaffAuth()
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    /**
     * Coordinates go out exactly as the caller formatted the strings.
     */
    suspend fun quoteDeliveryFee(storeId: String, latitude: String, longitude: String): DeliveryQuoteResponse {
        val response = client.get {
            url("$baseUrl/stores/$storeId/delivery-quote")
            applyStaffAuth()
            parameter("latitude", latitude)
            parameter("longitude", longitude)
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    suspend fun confirmPosOrder(orderId: String): OrderResponse {
        val response = client.patch {
            url("$baseUrl/orders/$orderId/status")
            contentType(ContentType.Application.Json)
            applyStaffAuth()
            // The target status is fixed to CONFIRMED with the flag set to true, so this call
            // cannot move an order to any other state.
            setBody(UpdateOrderStatusRequest(OrderStatus.CONFIRMED, true))
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    /**
     * Without an argument, at most 8 calls are requested through the limit query parameter.
     */
    suspend fun listIncomingCalls(storeId: String, limit: Int = 8): IncomingCallListResponse {
        val response = client.get {
            url("$baseUrl/stores/$storeId/incoming-calls")
            applyStaffAuth()
            parameter("limit", limit)
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    /**
     * Returns null for 204 before the generic success check. 204 also counts as success but has no
     * body to decode.
     */
    suspend fun createIncomingCall(storeId: String, request: CreateIncomingCallRequest): IncomingCallResponse? {
        val response = client.post {
            url("$baseUrl/stores/$storeId/incoming-calls")
            contentType(ContentType.Application.Json)
            applyStaffAuth()
            setBody(request)
        }
        // 204 No Content means nothing was created
        if (response.status == HttpStatusCode.NoContent) return null
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    suspend fun updateIncomingCall(callId: String, request: UpdateIncomingCallRequest): IncomingCallResponse {
        val response = client.patch {
            url("$baseUrl/incoming-calls/$callId")
            contentType(ContentType.Application.Json)
            applyStaffAuth()
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    suspend fun listCallBridgeDevices(storeId: String): CallBridgeDeviceListResponse {
        val response = client.get {
            url("$baseUrl/stores/$storeId/call-bridge/devices")
            applyStaffAuth()
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    suspend fun createCallBridgeDevice(
        storeId: String,
        request: CreateCallBridgeDeviceRequest
    ): CreateCallBridgeDeviceResponse {
        val response = client.post {
            url("$baseUrl/stores/$storeId/call-bridge/devices")
            contentType(ContentType.Application.Json)
            applyStaffAuth()
            setBody(request)
        }
        if (response.status.isSuccess()) return response.body()
        throw ApiException(response.parseErrorResponse())
    }

    suspend fun revokeCallBridgeDevice(storeId: String, deviceId: String) {
        val response = client.delete {
            url("$baseUrl/stores/$storeId/call-bridge/devices/$deviceId")
            applyStaffAuth()
        }
        // Any 2xx, including 204, counts as success, and no body is decoded.
        if (!response.status.isSuccess() && response.status != HttpStatusCode.NoContent) {
            throw ApiException(response.parseErrorResponse())
        }
    }

    /**
     * Releases the shared client. Call it once when this instance is no longer needed.
     */
    fun close() { client.close() }

    /**
     * Trims accessToken and throws ApiException when it is null, empty or whitespace-only.
     * Otherwise it adds a Bearer header with the trimmed value.
     */
    private fun HttpRequestBuilder.applyStaffAuth() {
        val token = accessToken?.trim().orEmpty()
        if (token.isBlank()) throw ApiException("Chýba prihlásenie")
        header("Authorization", "Bearer $token")
    }
}

/**
 * Builds a user-facing error text. It first tries the body as an ErrorResponse. Otherwise it
 * returns fixed texts for 401 and 403, and for any other status the status description plus its
 * code, for example "Not Found (404)".
 */
suspend fun HttpResponse.parseErrorResponse(): String {
    // An unreadable body is treated as empty, so the status-based message is still produced.
    val raw = runCatching { bodyAsText() }.getOrDefault("").trim()

    if (raw.isNotBlank()) {
        runCatching {
            // Uses the default Json, which rejects unknown keys. A body with fields beyond
            // ErrorResponse therefore fails here and falls through to the status text.
            val error = Json.decodeFromString<ErrorResponse>(raw)
            parseError(error)
        }.onSuccess { return it }
    }

    return when (status) {
        HttpStatusCode.Unauthorized -> "Prihlásenie vypršalo alebo server ho neprijal — skúste sa znova prihlásiť"
        HttpStatusCode.Forbidden -> "Nemáte oprávnenie na túto predajňu"
        else -> "${status.description} (${status.value})"
    }
}

/**
 * Picks message, then error, then a generic fallback, skipping blank fields. Any result that
 * mentions jwt in any letter case is replaced by a hint about the server's SUPABASE_JWT_SECRET.
 * Example: with a blank message and error "Invalid JWT", the hint is returned, while error
 * "timeout" comes back unchanged.
 */
private fun parseError(error: ErrorResponse): String {
    val message = error.message.takeIf { it.isNotBlank() } ?: error.error.takeIf { it.isNotBlank() } ?: "Chyba servera"
    return when {
        message.contains("jwt", ignoreCase = true) ->
            "Server neprijal prihlásenie — reštartujte Kotlin server s platným SUPABASE_JWT_SECRET"
        else -> message
    }
}
