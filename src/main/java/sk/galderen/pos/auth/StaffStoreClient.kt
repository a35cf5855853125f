/*
 * Loads the stores a signed-in staff member may use, with two PostgREST reads over one JSON
 * client. The first read gets the user's store ids from store_staff, and the second gets those
 * stores' rows sorted by name. Both requests carry the anon key and the user's bearer token. Any
 * non-2xx reply throws instead of returning partial data. close releases the client.
 */
package sk.galderen.pos.auth

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import sk.galderen.pos.model.StoreOption

/**
 * PostgREST klient predajní, do ktorých má zamestnanec prístup (`store_staff` → `stores`).
 */
class StaffStoreClient(
    private val baseUrl: String,
    private val anonKey: String,
    private val accessToken: String,
    private val userId: String,
) {
    private val client = HttpClient {
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

    /** Predajne zamestnanca zoradené podľa názvu; pri chybe výnimka so stavom odpovede. */
    suspend fun listAccessibleStores(): List<StoreOption> {
        val staff = client.get("$baseUrl/rest/v1/store_staff") {
            auth()
            parameter("userId", "eq.$userId")
            parameter("select", "storeId")
        }
        // distinct removes duplicate memberships. An empty list returns early, so no request is
        // sent with an empty in.() filter.
        val storeIds = checked(staff).body<List<StaffRow>>().map { it.storeId }.distinct()
        if (storeIds.isEmpty()) return emptyList()
        val stores = client.get("$baseUrl/rest/v1/stores") {
            auth()
            // For example, ids a and b give the filter in.(a,b).
            parameter("id", "in.(${storeIds.joinToString(",")})")
            parameter("select", "id,name,city")
            parameter("order", "name.asc")
        }
        return checked(stores).body<List<StoreRow>>().map { StoreOption(it.id, it.name, it.city) }
    }

    private fun HttpRequestBuilder.auth() {
        header("apikey", anonKey)
        header("Authorization", "Bearer $accessToken")
    }

    private fun checked(response: HttpResponse): HttpResponse {
        if (!response.status.isSuccess()) {
            // The message carries only the status code, e.g. "(401)", and none of the response
            // body.
            throw IllegalStateException("Predajne sa nepodarilo načítať (${response.status.value})")
        }
        return response
    }

    fun close() = client.close()

    @Serializable
    private data class StaffRow(val storeId: String)

    @Serializable
    private data class StoreRow(val id: String, val name: String, val city: String? = null)
}
