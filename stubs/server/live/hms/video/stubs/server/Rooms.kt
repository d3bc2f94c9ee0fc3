// Stand-in for the conferencing service. The token is its plain sign-in stand-in: no secrets, no
// checks beyond reading it.
package live.hms.video.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.UUID
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.role.PermissionsParams
import live.hms.video.sdk.models.role.PublishParams
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import live.hms.video.sdk.models.role.SubscribeParams

/**
 * A token reads `room.role.user`, e.g. `standup.host.alice`: the room to join (made on first use),
 * one of [ROLES] and the user id. Anything else is a token the service can't read.
 */
internal class Token(val room: String, val role: String, val user: String)

internal fun readToken(token: String?): Token? {
    val parts = token?.split('.', limit = 3) ?: return null
    return if (parts.size == 3 && parts.none { it.isEmpty() } && parts[1] in ROLES) Token(parts[0], parts[1], parts[2]) else null
}

private val degradation = SubscribeParams(SubscribeDegradationParams(10, degradeGracePeriodSeconds = 2, recoverGracePeriodSeconds = 4))

/** The roles of every room: a host may do anything, a guest publishes audio and video only. */
internal val ROLES: Map<String, HMSRole> = listOf(
    HMSRole("host", PublishParams(listOf("audio", "video", "screen")), degradation, PermissionsParams(true, true, true, true, true, true, true, true), priority = 1),
    HMSRole("guest", PublishParams(listOf("audio", "video")), degradation, PermissionsParams(), priority = 2),
).associateBy { it.name }

internal fun policy(role: String) = obj("role" to role, "known_roles" to ROLES)

internal class Room(val id: String) {
    val peers = LinkedHashMap<String, Peer>()
    var sessionId = ""
    var startedAt = 0L

    /** Set by end-room with lock: joins are turned away. */
    var locked = false

    /** Room state that features keep (recording, streaming, ...), sent inside the room object. */
    val state = JsonObject()
    private var speaking = false

    fun others(peer: Peer) = peers.values.filter { it !== peer }

    fun json(): JsonObject =
        obj("room_id" to id, "name" to id, "session_id" to sessionId, "started_at" to startedAt, "peer_count" to peers.size)
            .apply { state.entrySet().forEach { (key, value) -> add(key, value) } }

    fun add(peer: Peer) {
        if (peers.isEmpty()) {
            sessionId = UUID.randomUUID().toString()
            startedAt = System.currentTimeMillis()
        }
        peers[peer.id] = peer
        peer.socket.peer = peer
    }

    /** Takes a peer out without a word to anyone. */
    fun drop(peer: Peer) {
        peers.remove(peer.id)
        peer.socket.peer = null
    }

    /** Takes a peer out; the others hear it left and get an offer without its tracks. */
    fun remove(peer: Peer) {
        if (peers[peer.id] !== peer) return
        drop(peer)
        peers.values.forEach {
            it.notify("on-peer-leave", peer.joinJson())
            if (peer.tracks.isNotEmpty()) it.sendSubscribeOffer()
        }
    }

    /** Everyone hears who has unmuted audio; once the list turns empty that is told once, too. */
    fun sendActiveSpeakers() {
        val speakers = peers.values.flatMap { peer ->
            peer.tracks.values.filter { it.str("type") == "audio" && it.get("mute")?.asBoolean == false }
                .map { obj("peer_id" to peer.id, "track_id" to it.str("track_id"), "level" to 50) }
        }
        if (speakers.isEmpty() && !speaking) return
        speaking = speakers.isNotEmpty()
        peers.values.forEach { it.notify("active-speakers", obj("speakers" to speakers)) }
    }
}

internal class Peer(
    val id: String,
    val room: Room,
    var role: String,
    private val userId: String,
    var name: String,
    var data: String?,
    var socket: SignalSocket,
    private val dataChannelUrl: String,
) {
    /** Published tracks by id, as the client describes them: {track_id, stream_id, mute, type, source, description}. */
    val tracks = LinkedHashMap<String, JsonObject>()
    /** Role change requests to this peer: token to role. */
    val roleRequests = HashMap<String, String>()
    /** The share of packets its subscribe connection is to lose, in percent (see simulatePacketLoss). */
    var packetLoss = 0

    /** The media sections of this peer's subscribe offers, in mid order after the data channel's. */
    private val sections = ArrayList<Sdp.Media>()
    private var version = 0
    private var offerOut = false
    private var offerDue = false

    fun notify(method: String, params: JsonElement) = socket.notify(method, params)

    fun joinJson() = obj("peer_id" to id, "role" to role, "info" to obj("name" to name, "data" to data, "user_id" to userId))

    fun json() = joinJson().apply { add("tracks", gson.toJsonTree(tracks)) }

    /**
     * Offers the tracks of everyone else in the room: a new track gets a new section, a gone one's
     * section turns inactive. While an offer waits for its answer, a change waits and goes out then.
     */
    fun sendSubscribeOffer() {
        if (offerOut) {
            offerDue = true
            return
        }
        val wanted = room.others(this).flatMap { it.tracks.values }
        val ids = wanted.map { it.str("track_id") }
        sections.filter { it.open && it.trackId !in ids }.forEach { it.open = false }
        wanted.filter { track -> sections.none { it.open && it.trackId == track.str("track_id") } }
            .forEach { sections += Sdp.Media(it.str("type")!!, it.str("stream_id")!!, it.str("track_id")!!) }
        offerOut = true
        notify("offer", obj("type" to "offer", "sdp" to Sdp.subscribeOffer(++version, sections, dataChannelUrl, packetLoss)))
    }

    fun answered() {
        offerOut = false
        if (offerDue) {
            offerDue = false
            sendSubscribeOffer()
        }
    }
}
