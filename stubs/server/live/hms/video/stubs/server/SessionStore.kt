// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Collections
import java.util.WeakHashMap

/** Each room's keys in the wire form of a value: {key, data, version, change_version, updated_at, updated_by}. */
private val values = Collections.synchronizedMap(WeakHashMap<Room, HashMap<String, JsonObject>>())

/** The keys each peer listens to; a new list replaces the last. */
private val listened = Collections.synchronizedMap(WeakHashMap<Peer, Set<String>>())

/** The room's session store: a set reaches every peer listening to the key, the setter too. */
internal fun sessionStoreHandlers(h: MutableMap<String, Handler>) {
    h["set-metadata"] = { setMetadata() }
    h["get-metadata"] = { getMetadata() }
    h["listen-metadata-change"] = { listen() }
}

private fun Call.key() = params.str("key") ?: throw RpcError(400, "a key is needed")

private fun Call.setMetadata(): JsonElement {
    val peer = peer
    val key = key()
    val keys = values.getOrPut(peer.room) { HashMap() }
    val change = (keys[key]?.get("change_version")?.asLong ?: 0) + 1
    val value = obj(
        "key" to key, "data" to params.get("data"), "version" to "$change", "change_version" to change,
        "updated_at" to System.currentTimeMillis(), "updated_by" to peer.id,
    )
    keys[key] = value
    afterReply += {
        peer.room.peers.values.filter { key in listened[it].orEmpty() }.forEach { it.notify("on-metadata-change", obj("values" to listOf(value))) }
    }
    return value
}

/** A key never set has no data. */
private fun Call.getMetadata(): JsonElement = key().let { key ->
    values[peer.room]?.get(key) ?: obj("key" to key, "data" to null, "version" to "0", "change_version" to 0)
}

private fun Call.listen(): JsonElement {
    val keys = params.getAsJsonArray("keys")?.map { it.asString }.orEmpty().toSet()
    listened[peer] = keys
    return obj("total" to keys.size, "version" to "1")
}
