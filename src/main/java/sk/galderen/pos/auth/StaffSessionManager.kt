/*
 * Supplies an access token for order API calls from the tokens stored in PosConfig, refreshing it
 * through SupabaseAuthClient when needed. withOrderApi runs the caller's block on a new
 * OrderApiClient. After an auth-looking failure it refreshes once and reruns the block on a second
 * client, which reads the token refreshAccessToken saved into config.
 */
package sk.galderen.pos.auth

import java.util.concurrent.CancellationException

import sk.galderen.pos.api.ApiException
import sk.galderen.pos.api.OrderApiClient
import sk.galderen.pos.config.PosConfig

class StaffSessionManager(
    private val config: PosConfig,
) {
    /**
     * True when either token is non-blank; this does not check that a token is still valid.
     */
    fun hasSession(): Boolean = !config.accessToken.isNullOrBlank() || !config.refreshToken.isNullOrBlank()

    suspend fun ensureAccessToken(): Boolean {
        // Only presence is checked, so an expired token passes here and is caught by the retry in
        // withOrderApi.
        if (!config.accessToken.isNullOrBlank()) return true
        return refreshAccessToken()
    }

    suspend fun refreshAccessToken(): Boolean {
        val refreshToken = config.refreshToken?.trim().orEmpty()
        if (refreshToken.isBlank()) return false

        val auth = SupabaseAuthClient(config.supabaseUrl, config.supabaseAnonKey)
        return try {
            val session = auth.refreshSession(refreshToken)
            config.persistSession(session)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        } finally {
            auth.close()
        }
    }

    suspend fun <T> withOrderApi(block: suspend (OrderApiClient) -> T): Result<T> {
        if (!ensureAccessToken()) {
            return Result.failure(ApiException("Chýba prihlásenie"))
        }

        var api = OrderApiClient(config.apiBaseUrl, config.accessToken)
        var result = runCatching { block(api) }
        // On an authentication failure, refresh the token once and retry with a new client.
        if (result.isFailure && isAuthFailure(result.exceptionOrNull())) {
            api.close()
            if (!refreshAccessToken()) {
                api.close()
                return result
            }
            api = OrderApiClient(config.apiBaseUrl, config.accessToken)
            result = runCatching { block(api) }
        }
        api.close()
        return result
    }

    private fun isAuthFailure(error: Throwable?): Boolean {
        if (error is CancellationException) return false
        if (error?.cause is CancellationException) return false
        val message = error?.message.orEmpty()
        // Auth failure is guessed from case-insensitive substrings of the message, so "HTTP 401"
        // matches; a null error gives an empty message and false.
        return message.contains("401", ignoreCase = true) ||
            message.contains("unauthorized", ignoreCase = true) ||
            message.contains("jwt", ignoreCase = true) ||
            message.contains("prihlás", ignoreCase = true) ||
            message.contains("authentication", ignoreCase = true)
    }
}
