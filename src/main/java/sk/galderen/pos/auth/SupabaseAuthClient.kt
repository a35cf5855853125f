/*
 * Signs staff in and refreshes sessions against the auth token endpoint. Both public calls go
 * through one token helper, which differs only in grant_type and request body. It posts JSON with
 * the anon key and maps a successful reply into an AuthSession. A failure becomes an AuthException
 * whose text comes from errorText. One lenient Json instance serves both the client's content
 * negotiation and the manual decoding of error bodies, so unknown fields never cause a failure.
 */
package sk.galderen.pos.auth

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Klient auth služby (Supabase GoTrue): prihlásenie heslom a obnova session.
 */
class SupabaseAuthClient(
    /** Základ projektu bez lomky na konci. */
    private val supabaseUrl: String,
    /** Anon kľúč (hlavička `apikey`). */
    private val anonKey: String,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
    }

    suspend fun signIn(email: String, password: String): AuthSession =
        token("password", SignInRequest(email, password))

    suspend fun refreshSession(refreshToken: String): AuthSession =
        token("refresh_token", RefreshTokenRequest(refreshToken))

    /**
     * The reified T carries the concrete request type to setBody, which the JSON plugin needs to
     * serialize it.
     */
    private suspend inline fun <reified T : Any> token(grantType: String, body: T): AuthSession {
        val response = client.post("$supabaseUrl/auth/v1/token") {
            contentType(ContentType.Application.Json)
            header("apikey", anonKey)
            parameter("grant_type", grantType)
            setBody(body)
        }
        if (!response.status.isSuccess()) throw AuthException(errorText(response))
        val token = response.body<TokenResponse>()
        // A missing email becomes an empty string, so AuthSession.email is never null.
        return AuthSession(token.accessToken, token.refreshToken, token.user.id, token.user.email.orEmpty())
    }

    /** Text chyby zo servera; bez čitateľného tela stav odpovede. */
    private suspend fun errorText(response: HttpResponse): String {
        // An unreadable body becomes "", which fails decoding and falls through to the status
        // text.
        val raw = runCatching { response.bodyAsText() }.getOrDefault("")
        val error = runCatching { json.decodeFromString<TokenError>(raw) }.getOrNull()
        // Takes the first non-null of error_description, msg, message and error. For example,
        // {"error":"x","msg":"y"} gives "y", and an empty 502 reply gives "Bad Gateway (502)".
        return error?.errorDescription ?: error?.msg ?: error?.message ?: error?.error
            ?: "${response.status.description} (${response.status.value})"
    }

    fun close() = client.close()

    @Serializable
    private data class TokenResponse(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String,
        val user: TokenUser,
    )

    @Serializable
    private data class TokenUser(val id: String, val email: String? = null)

    @Serializable
    private data class TokenError(
        val error: String? = null,
        @SerialName("error_description") val errorDescription: String? = null,
        val msg: String? = null,
        val message: String? = null,
    )
}
