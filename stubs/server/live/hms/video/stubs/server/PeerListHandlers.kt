// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

import com.google.gson.JsonObject
import java.util.UUID

/**
 * The peer list in pages, from the room as it is at each request: find-peer starts a search
 * (by peer ids and role; peers here are in no group, so a group finds none) and names an
 * iterator that peer-iter-next continues; search-by-name pages through the names holding a query.
 */
internal fun peerListHandlers(h: MutableMap<String, Handler>) {
    class Search(val room: Room, val match: (Peer) -> Boolean, var next: Int = 0)
    val searches = HashMap<String, Search>()

    fun Call.limit() = params.get("limit")?.asInt?.takeIf { it > 0 } ?: throw RpcError(400, "limit must be above 0")

    fun Call.page(id: String, search: Search): JsonObject {
        val found = search.room.peers.values.filter(search.match)
        val page = found.drop(search.next).take(limit())
        search.next += page.size
        return obj("iterator" to id, "limit" to limit(), "total" to found.size, "eof" to (search.next >= found.size), "peers" to page.map { it.json() })
    }

    h["find-peer"] = {
        val ids = params.get("peer_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
        val role = params.str("role")
        val group = params.str("group")
        val search = Search(peer.room, { p -> group == null && (ids == null || p.id in ids) && (role == null || p.role == role) })
        val id = UUID.randomUUID().toString()
        searches[id] = search
        page(id, search)
    }
    h["peer-iter-next"] = {
        val id = params.str("iterator").orEmpty()
        page(id, searches[id]?.takeIf { it.room === peer.room } ?: throw RpcError(404, "no iterator $id"))
    }
    h["search-by-name"] = {
        val query = params.str("query").orEmpty()
        val offset = params.get("offset")?.asInt ?: 0
        val found = peer.room.peers.values.filter { it.name.contains(query, ignoreCase = true) }
        val page = found.drop(offset).take(limit())
        obj(
            "count" to found.size, "offset" to offset, "limit" to limit(), "eof" to (offset + page.size >= found.size),
            "peers" to page.map { obj("peer_id" to it.id, "role" to it.role, "name" to it.name, "type" to "regular") },
        )
    }
}
