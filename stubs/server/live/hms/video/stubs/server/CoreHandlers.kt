// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID
import live.hms.video.sdk.models.role.PermissionsParams

/** Joining, media negotiation and what peers do to each other and to the room. */
internal fun coreHandlers(h: MutableMap<String, Handler>) {
    h["join"] = { join() }
    h["offer"] = { offer() }
    h["answer"] = { peer.answered(); null }
    h["trickle"] = { null }
    h["track-update"] = { trackUpdate(); null }
    h["leave"] = { peer.room.remove(peer); null }
    h["broadcast"] = { broadcast() }
    h["role-change-request"] = { roleChangeRequest(); null }
    h["role-change"] = { roleChange(); null }
    h["peer-leave-request"] = { removePeer(); null }
    h["end-room"] = { endRoom(); null }
    h["track-update-request"] = { trackUpdateRequest(); null }
    h["change-track-mute-state-request"] = { muteStateRequest(); null }
    h["peer-update"] = { peerUpdate(); null }
    h["prefer-video-track-state"] = { preferTrackState() }
    h["prefer-audio-track-state"] = { preferTrackState() }
}

private fun JsonObject.strings(key: String): List<String>? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }

private fun Call.flag(key: String): Boolean = params.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: throw RpcError(400, "$key missing")

private fun Call.permit(allowed: PermissionsParams.() -> Boolean, what: String) {
    if (!ROLES.getValue(peer.role).permission.allowed()) throw RpcError(403, "role ${peer.role} may not $what")
}

private fun Call.requireMute(mute: Boolean) = if (mute) permit({ this.mute }, "mute others") else permit({ unmute }, "unmute others")

private fun Call.target(): Peer = params.str("requested_for")?.let { peer.room.peers[it] } ?: throw RpcError(404, "no peer ${params.str("requested_for")} in the room")

/** The joiner gets the answer, then the peer list and an offer of the others' tracks; the others hear it joined. */
private fun Call.join(): JsonElement {
    val socket = socket as? SignalSocket ?: throw RpcError(400, "join goes over the signalling socket")
    if (socket.peer != null) throw RpcError(400, "already joined")
    val room = server.room(socket.token.room)
    if (room.locked) throw RpcError(403, "room ${room.id} is locked")
    val offer = params.getAsJsonObject("offer")?.str("sdp") ?: throw RpcError(400, "join needs an offer")
    room.peers[socket.peerId]?.let { room.remove(it) }
    val peer = Peer(socket.peerId, room, socket.token.role, socket.token.user, params.str("name") ?: "", params.str("data"), socket, server.dataChannelUrl(socket.peerId))
    room.add(peer)
    room.others(peer).forEach { it.notify("on-peer-join", peer.joinJson()) }
    afterReply += {
        peer.notify("peer-list", obj("peers" to room.others(peer).associate { it.id to it.json() }, "room" to room.json(), "peer_count" to room.peers.size))
        peer.sendSubscribeOffer()
    }
    return obj("type" to "answer", "sdp" to Sdp.answer(offer))
}

/** A publish renegotiation: the tracks it sends are the peer's tracks now; the others hear of new ones and get a fresh offer. */
private fun Call.offer(): JsonElement {
    val peer = peer
    val sdp = params.getAsJsonObject("offer")?.str("sdp") ?: throw RpcError(400, "offer needs an sdp")
    val given = params.getAsJsonObject("tracks") ?: JsonObject()
    val before = peer.tracks.toMap()
    peer.tracks.clear()
    Sdp.sentTracks(sdp).forEach { id -> (given.get(id)?.asJsonObject ?: before[id])?.let { peer.tracks[id] = it } }
    val added = peer.tracks.filterKeys { it !in before }
    val others = peer.room.others(peer)
    if (added.isNotEmpty()) others.forEach { it.notify("on-track-add", obj("peer" to peer.json(), "tracks" to added)) }
    if (added.isNotEmpty() || !peer.tracks.keys.containsAll(before.keys)) others.forEach { it.sendSubscribeOffer() }
    return obj("type" to "answer", "sdp" to Sdp.answer(sdp))
}

private fun Call.trackUpdate() {
    val peer = peer
    val changed = LinkedHashMap<String, JsonObject>()
    params.getAsJsonObject("tracks")?.entrySet()?.forEach { (id, track) ->
        if (id in peer.tracks && peer.tracks[id] != track) changed[id] = track.asJsonObject
    }
    peer.tracks.putAll(changed)
    if (changed.isNotEmpty()) peer.room.others(peer).forEach { it.notify("on-track-update", obj("peer" to peer.json(), "tracks" to changed)) }
}

/** To one peer (peer_id), to roles, or to everyone else. */
private fun Call.broadcast(): JsonElement {
    val peer = peer
    val to = params.str("peer_id")
    val roles = params.strings("roles").orEmpty()
    val addressees = when {
        to != null -> listOf(peer.room.peers[to] ?: throw RpcError(404, "no peer $to in the room"))
        roles.isNotEmpty() -> peer.room.others(peer).filter { it.role in roles }
        else -> peer.room.others(peer)
    }
    val timestamp = System.currentTimeMillis()
    val message = obj(
        "peer" to peer.json(), "roles" to roles.takeIf { to == null && it.isNotEmpty() }, "private" to (to != null),
        "info" to params.get("info"), "timestamp" to timestamp,
    )
    addressees.forEach { it.notify("on-broadcast", message) }
    return obj("timestamp" to timestamp)
}

/** A forced change applies at once; otherwise the target is asked, with a token to accept by. */
private fun Call.roleChangeRequest() {
    permit({ changeRole }, "change roles")
    val target = target()
    val role = params.str("role")?.takeIf { it in ROLES } ?: throw RpcError(400, "no role ${params.str("role")}")
    if (flag("force")) return changeRole(target, role)
    val token = UUID.randomUUID().toString()
    target.roleRequests[token] = role
    target.notify("on-role-change-request", obj("requested_by" to peer.id, "role" to role, "token" to token))
}

private fun Call.roleChange() {
    val role = params.str("token")?.let { peer.roleRequests.remove(it) } ?: throw RpcError(404, "no role change request ${params.str("token")}")
    changeRole(peer, role)
}

private fun changeRole(peer: Peer, role: String) {
    peer.role = role
    peer.notify("on-policy-change", policy(role))
    peer.room.others(peer).forEach { it.notify("on-peer-update", peer.json()) }
}

private fun Call.removePeer() {
    permit({ removeOthers }, "remove peers")
    val target = target()
    target.notify("on-peer-leave-request", obj("requested_by" to peer.id, "reason" to params.str("reason"), "room_end" to false))
    target.room.remove(target)
}

/** Everyone else is told the room ended; all leave it, and with lock no one joins it again. */
private fun Call.endRoom() {
    permit({ endRoom }, "end the room")
    val room = peer.room
    val notice = obj("requested_by" to peer.id, "reason" to params.str("reason"), "room_end" to true)
    room.others(peer).forEach { it.notify("on-peer-leave-request", notice) }
    room.peers.values.toList().forEach { room.drop(it) }
    room.locked = params.get("lock")?.asBoolean == true
}

private fun Call.trackUpdateRequest() {
    val mute = flag("mute")
    requireMute(mute)
    val target = target()
    val trackId = params.str("track_id")?.takeIf { it in target.tracks } ?: throw RpcError(404, "peer ${target.id} has no track ${params.str("track_id")}")
    target.notify("on-track-update-request", obj("requested_by" to peer.id, "track_id" to trackId, "mute" to mute))
}

/** To everyone else, or to those of the given roles; the owners pick their tracks by type and source. */
private fun Call.muteStateRequest() {
    val mute = flag("mute")
    requireMute(mute)
    val roles = params.strings("roles")
    val notice = obj("requested_by" to peer.id, "mute" to mute, "type" to params.str("type"), "source" to params.str("source"))
    peer.room.others(peer).filter { roles.isNullOrEmpty() || it.role in roles }.forEach { it.notify("on-change-track-mute-state-request", notice) }
}

private fun Call.peerUpdate() {
    val peer = peer
    params.str("name")?.let { peer.name = it }
    params.str("data")?.let { peer.data = it }
    peer.room.others(peer).forEach { it.notify("on-peer-update", peer.json()) }
}

/** Layer and audio preferences of the subscribe side, over the data channel: granted for a track in the room. */
private fun Call.preferTrackState(): JsonElement {
    val trackId = params.str("track_id")?.takeIf { id -> peer.room.peers.values.any { id in it.tracks } }
    return obj("track_id" to (trackId ?: throw RpcError(404, "no track ${params.str("track_id")} in the room")))
}
