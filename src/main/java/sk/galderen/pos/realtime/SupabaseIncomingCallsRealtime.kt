/*
 * Keeps a WebSocket subscription to one store's incoming_calls changes and calls onChange for each
 * change event, with no payload. start launches a loop that owns one HTTP client. After each
 * session ends or fails, the loop waits RECONNECT_MS and reconnects, until the returned Job is
 * cancelled, which also closes the client. Each session joins the channel with a storeId filter,
 * sends heartbeats from a child coroutine and reads frames until the socket closes.
 */
package sk.galderen.pos.realtime

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Realtime odber zmien tabuľky `incoming_calls` jednej predajne (Phoenix kanál cez WebSocket).
 * Každá zmena zavolá onChange; spojenie sa po výpadku obnoví, kým Job beží.
 */
class SupabaseIncomingCallsRealtime(
    private val baseUrl: String,
    private val anonKey: String,
    private val accessTokenProvider: () -> String,
    private val storeId: String,
    private val scope: CoroutineScope,
) {
    fun start(onChange: suspend () -> Unit): Job = scope.launch {
        val client = HttpClient { install(WebSockets) }
        try {
            while (isActive) {
                // runCatching absorbs connection and session failures so the loop retries. After
                // the Job is cancelled, delay throws and the finally block closes the client.
                runCatching { listen(client, onChange) }
                delay(RECONNECT_MS)
            }
        } finally {
            client.close()
        }
    }

    private suspend fun listen(client: HttpClient, onChange: suspend () -> Unit) {
        val wsUrl = baseUrl.replaceFirst("http", "ws") + "/realtime/v1/websocket?apikey=$anonKey&vsn=1.0.0"
        val topic = "realtime:incoming_calls:$storeId"
        client.webSocket(wsUrl) {
            send(Frame.Text(message(topic, "phx_join", "1") {
                putJsonObject("config") {
                    put("postgres_changes", buildJsonArray {
                        add(buildJsonObject {
                            put("event", "*")
                            put("schema", "public")
                            put("table", "incoming_calls")
                            put("filter", "storeId=eq.$storeId")
                        })
                    })
                }
                // The token is read at every join, so each reconnect sends the provider's current
                // value.
                put("access_token", accessTokenProvider())
            }))
            // Server zatvorí spojenie bez heartbeatu.
            val heartbeat = launch {
                // Ref 1 belongs to the join message, so heartbeats count 2, 3 and so on.
                var ref = 2
                while (isActive) {
                    delay(HEARTBEAT_MS)
                    send(Frame.Text(message("phoenix", "heartbeat", (ref++).toString()) {}))
                }
            }
            try {
                for (frame in incoming) {
                    if (frame !is Frame.Text) continue
                    val event = runCatching {
                        Json.parseToJsonElement(frame.readText()).jsonObject["event"]?.jsonPrimitive?.content
                    }.getOrNull()
                    // Only postgres_changes events call onChange. Replies and unparsable frames
                    // are ignored. onChange runs inline, so a slow handler delays the reading of
                    // later frames.
                    if (event == "postgres_changes") onChange()
                }
            } finally {
                // Stops the heartbeat once incoming ends, so it does not keep sending on a
                // finished session.
                heartbeat.cancel()
            }
        }
    }

    private fun message(
        topic: String,
        event: String,
        ref: String,
        payload: JsonObjectBuilder.() -> Unit,
    ): String = buildJsonObject {
        put("topic", topic)
        put("event", event)
        // The heartbeat passes an empty builder, which gives "payload":{}.
        putJsonObject("payload", payload)
        put("ref", ref)
    }.toString()

    private companion object {
        const val HEARTBEAT_MS = 25_000L
        const val RECONNECT_MS = 2_000L
    }
}
