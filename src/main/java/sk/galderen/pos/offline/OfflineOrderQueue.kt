/*
 * Persists a queue of pending order requests as one JSON list under a single Settings key. Each
 * call reloads the whole list. Enqueue and remove then write the full list back, so nothing is
 * cached between calls. An emptied list deletes the key.
 */
package sk.galderen.pos.offline

import com.russhwolf.settings.Settings
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import sk.galderen.pos.api.CreateOrderRequest

class OfflineOrderQueue(private val settings: Settings) {
    /**
     * ignoreUnknownKeys lets stored rows with extra fields still decode; encodeDefaults also
     * writes fields that hold their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun count(): Int = load().size

    fun list(): List<PendingPosOrder> = load()

    fun enqueue(storeId: String, request: CreateOrderRequest): PendingPosOrder {
        // The id joins the clock millisecond and the request hash, e.g. 5000-42; createdAtEpochMs
        // reads the clock separately.
        val row = PendingPosOrder(id = "${System.currentTimeMillis()}-${request.hashCode()}", storeId = storeId, request = request, createdAtEpochMs = System.currentTimeMillis())
        save(load() + row)
        return row
    }

    fun remove(id: String) {
        // Drops every row with a matching id; an unknown id rewrites the list unchanged.
        save(load().filterNot { it.id == id })
    }

    private fun load(): List<PendingPosOrder> {
        val raw = settings.getStringOrNull(KEY) ?: return emptyList()
        // Unparseable stored JSON reads as an empty queue; it is first moved aside under its own
        // key, so the next enqueue or remove does not overwrite the orders in it.
        return runCatching {
            json.decodeFromString(
                ListSerializer(PendingPosOrder.serializer()),
                raw,
            )
        }.getOrElse {
            settings.putString("${KEY}_unreadable_${System.currentTimeMillis()}", raw)
            settings.remove(KEY)
            emptyList()
        }
    }

    private fun save(items: List<PendingPosOrder>) {
        if (items.isEmpty()) {
            settings.remove(KEY)
        } else {
            settings.putString(
                KEY,
                json.encodeToString(ListSerializer(PendingPosOrder.serializer()), items),
            )
        }
    }

    companion object {
        private const val KEY = "offline_order_queue"
    }
}
