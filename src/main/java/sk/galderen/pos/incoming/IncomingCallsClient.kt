package sk.galderen.pos.incoming

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import sk.galderen.pos.api.IncomingCallStatus
import kotlin.time.Duration.Companion.seconds

/**
 * PostgREST klient pre `incoming_calls` (Supabase).
 *
 * Špecifiká:
 *  - normalizácia čísla na kanonické `phone` (PhoneNormalizer),
 *  - **deduplikácia**: `createCall` najprv nájde otvorené záznamy
 *    (RINGING/ACTIVE posledných 30 s) a updatne ich namiesto vloženia nového.
 */
class IncomingCallsClient(
    /** Základ projektu bez lomky na konci, napr. `https://project.example`. */
    private val supabaseUrl: String,
    /** Supabase anon kľúč (hlavička `apikey`). */
    private val anonKey: String,
    /** Prihlásený JWT (hlavička `Authorization: Bearer`). */
    private val accessToken: String,
) {
    private val client = HttpClient {
        install(ContentNegotiation) {
            // ignoreUnknownKeys tolerates extra columns. encodeDefaults sends deviceId even when
            // it is null.
            json(Json { ignoreUnknownKeys = true; encodeDefaults = true })
        }
    }

    /** Vytvor / dedupuj / updatni hovor. Vráti id záznamu alebo `null`, ak sa
     *  číslo nedá normalizovať alebo vloženie zlyhá.
     *  Celá operácia beží v [postMutex] – ak prídu dva rovnaké webhooky naraz,
     *  druhý už nájde záznam vytvorený prvým. */
    suspend fun createCall(
        storeId: String,
        phone: String,
        status: IncomingCallStatus,
        deviceId: String?,
    ): String? {
        val normalized = PhoneNormalizer.normalize(phone) ?: return null
        // Lookup and write must stay under one lock. Otherwise two identical webhooks could both
        // find nothing and both insert. Normalization runs first because it does no network I/O.
        return postMutex.withLock {
            when (status) {
                IncomingCallStatus.RINGING, IncomingCallStatus.ACTIVE -> {
                    // Results are ordered by ringingAt descending, so this takes the newest open
                    // row.
                    val existingId = findActiveCallIds(storeId, normalized)
                        .firstOrNull()
                    when {
                        // A repeated RINGING on an open row writes nothing and returns the
                        // existing id.
                        existingId != null -> {
                            // Už otvorený záznam (typicky RINGING pri ACTIVE):
                            // ACTIVE = update id, žiadny nový záznam.
                            if (status == IncomingCallStatus.ACTIVE) {
                                updateCall(existingId, IncomingCallStatus.ACTIVE)
                            }
                            existingId
                        }
                        // Žiaden otvorený záznam → nový.
                        else -> insertCall(storeId, normalized, status, deviceId)
                    }
                }
                // With no open row, the end event is still recorded as a new row in its final
                // status.
                IncomingCallStatus.MISSED, IncomingCallStatus.ENDED -> {
                    // Ukonči všetky otvorené záznamy daného čísla.
                    val openIds = findActiveCallIds(storeId, normalized)
                    if (openIds.isNotEmpty()) {
                        // Every open row found, at most 5, is closed. The newest id is returned.
                        openIds.forEach { updateCall(it, status) }
                        openIds.first()
                    } else {
                        insertCall(storeId, normalized, status, deviceId)
                    }
                }
            }
        }
    }

    /** Updatne stav; pri MISSED/ENDED aj `endedAt`. */
    suspend fun updateCall(callId: String, status: IncomingCallStatus): Boolean {
        val row: Any =
            if (status == IncomingCallStatus.MISSED || status == IncomingCallStatus.ENDED)
                PatchRowWithEnd(status.name, Clock.System.now().toString())
            else PatchRowStatus(status.name)
        val response = client.patch("$supabaseUrl/rest/v1/incoming_calls") {
            contentType(ContentType.Application.Json)
            header("apikey", anonKey)
            header("Authorization", "Bearer $accessToken")
            // The eq filter limits the PATCH to this one row.
            parameter("id", "eq.$callId")
            setBody(row)
        }
        return response.status.isSuccess()
    }

    /** Posledné hovory predajne (najnovšie prvé). Pri chybe `null`. */
    suspend fun listCalls(storeId: String, limit: Int = 8): List<IncomingCallRow>? {
        val response = client.get("$supabaseUrl/rest/v1/incoming_calls") {
            header("apikey", anonKey)
            header("Authorization", "Bearer $accessToken")
            parameter("storeId", "eq.$storeId")
            parameter("select", "id,storeId,phone,status,ringingAt,endedAt,deviceId")
            parameter("order", "ringingAt.desc")
            parameter("limit", limit.toString())
        }
        return if (response.status.isSuccess()) response.body() else null
    }

    /** Otvorené záznamy (RINGING/ACTIVE) vzniknuté posledných 30 s pre dané
     *  `phone`, najnovšie prvé (max. 5). Pri chybe prázdny zoznam. */
    private suspend fun findActiveCallIds(storeId: String, phone: String): List<String> {
        val response = client.get("$supabaseUrl/rest/v1/incoming_calls") {
            header("apikey", anonKey)
            header("Authorization", "Bearer $accessToken")
            parameter("storeId", "eq.$storeId")
            parameter("phone", "eq.$phone")
            parameter("status", "in.(RINGING,ACTIVE)")
            // len záznamy z posledných 30 s
            parameter("ringingAt", "gte.${Clock.System.now() - 30.seconds}")
            parameter("select", "id,storeId,phone,status,ringingAt,endedAt,deviceId")
            parameter("order", "ringingAt.desc")
            parameter("limit", "5")
        }
        // A failed lookup looks the same as having no open rows, so the caller will insert.
        return if (response.status.isSuccess())
            response.body<List<IncomingCallRow>>().map { it.id }
        else emptyList()
    }

    private suspend fun insertCall(
        storeId: String, phone: String, status: IncomingCallStatus, deviceId: String?,
    ): String? {
        val response = client.post("$supabaseUrl/rest/v1/incoming_calls") {
            contentType(ContentType.Application.Json)
            header("apikey", anonKey)
            header("Authorization", "Bearer $accessToken")
            // Without return=representation, PostgREST returns no body and the id would be null.
            header("Prefer", "return=representation")
            setBody(CreateRow(storeId = storeId, phone = phone, status = status.name, deviceId = deviceId))
        }
        return if (response.status.isSuccess())
            // PostgREST returns the inserted rows as a JSON array, even for a single row.
            response.body<List<IncomingCallRow>>().firstOrNull()?.id
        else null
    }

    /**
     * After close, no further requests can be made with this instance.
     */
    fun close() = client.close()

    /** Telo INSERT požiadavky. */
    @Serializable
    private data class CreateRow(
        val storeId: String,
        val phone: String,
        val status: String,
        val deviceId: String? = null,
    )

    /** PATCH výlučne stavu (+ `endedAt` pri ukončení). */
    @Serializable private data class PatchRowStatus(val status: String)
    @Serializable private data class PatchRowWithEnd(val status: String, val endedAt: String)

    /**
     * The mutex lives in the companion object, so every instance in this process shares one lock.
     * Separate processes are not serialized by it.
     */
    companion object {
        /** Ochrana find → insert/update pred kolíziami pri súbežných webhookoch. */
        private val postMutex = Mutex()
    }
}
