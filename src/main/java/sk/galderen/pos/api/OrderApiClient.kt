package sk.galderen.pos.api

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

suspend fun HttpResponse.parseErrorResponse(): String {
    // An unreadable body is treated as empty.
    val raw = runCatching { bodyAsText() }.getOrDefault("").trim()

    if (raw.isNotBlank()) {
        // Non-JSON or mismatched bodies fall through to the status-based message.
        runCatching {
            val error = Json.decodeFromString<ErrorResponse>(raw)
            parseError(error)
        }.onSuccess { return it }
    }

    return when (status.value) {
        401 -> "Prihlásenie vypršalo alebo server ho neprijal — skúste sa znova prihlásiť"
        403 -> "Nemáte oprávnenie na túto predajňu"
        else -> "${status.description} (${status.value})"
    }
}

private fun parseError(error: ErrorResponse): String {
    // Prefers message, then error; if both are blank, the generic text is used.
    val message = error.message.takeIf { it.isNotBlank() } ?: error.error.takeIf { it.isNotBlank() } ?: "Chyba servera"
    return when {
        message.contains("jwt", ignoreCase = true) ->
            "Server neprijal prihlásenie — reštartujte Kotlin server s platným SUPABASE_JWT_SECRET"
        else -> message
    }
}
