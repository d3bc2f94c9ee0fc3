// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

import com.google.gson.JsonElement
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import live.hms.video.sdk.models.role.HMSWhiteBoardPermission

/** What each role may do with a whiteboard: a host runs one, a guest reads it. */
private val WHITEBOARD = mapOf(
    "host" to HMSWhiteBoardPermission(admin = true, read = true, write = true),
    "guest" to HMSWhiteBoardPermission(admin = false, read = true, write = false),
)

/** A room's whiteboard, owned by the user that created it; it opens when its owner first gets it. */
private class Board(val id: String, val title: String?, val owner: String) {
    var open = false
}

private val boards = Collections.synchronizedMap(WeakHashMap<Room, Board>())

/**
 * The room's whiteboard: create makes it (admins only), get gives its address on this machine,
 * a token and the asker's permissions; once its owner gets it, every peer hears it is open.
 */
internal fun whiteboardHandlers(h: MutableMap<String, Handler>) {
    h["whiteboard-create"] = { createWhiteboard() }
    h["whiteboard-get"] = { getWhiteboard() }
}

private fun Call.createWhiteboard(): JsonElement {
    val peer = peer
    if (WHITEBOARD[peer.role]?.admin != true) throw RpcError(403, "role ${peer.role} may not start a whiteboard")
    val board = boards.getOrPut(peer.room) { Board(UUID.randomUUID().toString(), params.str("title"), peer.socket.token.user) }
    return obj("id" to board.id, "owner" to board.owner)
}

private fun Call.getWhiteboard(): JsonElement {
    val peer = peer
    val board = boards[peer.room]?.takeIf { it.id == params.str("id") } ?: throw RpcError(404, "no whiteboard ${params.str("id")}")
    val permission = WHITEBOARD.getValue(peer.role)
    if (!permission.read) throw RpcError(403, "role ${peer.role} may not see the whiteboard")
    if (!board.open && board.owner == peer.socket.token.user) {
        board.open = true
        afterReply += { peer.room.peers.values.forEach { it.notify("on-whiteboard-update", board.json(server, it)) } }
    }
    val permissions = mapOf("admin" to permission.admin, "read" to permission.read, "write" to permission.write).filterValues { it }.keys
    return board.json(server, peer).apply { add("permissions", gson.toJsonTree(permissions)) }
}

private fun Board.json(server: ConferenceServer, to: Peer) = obj(
    "id" to id, "title" to title, "owner" to owner, "state" to if (open) "open" else "closed",
    "addr" to "${server.initUrl.substringAfter("//").substringBefore('/')}/whiteboard/$id", "token" to "$id.${to.id}",
)
