// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

import java.util.concurrent.TimeUnit

/** How long a peer whose signalling socket broke stays in its room for the client to reconnect. */
private const val RECONNECT_SECONDS = 10L

/** Unless a socket with its peer id opens in time ([resume]), the peer is taken out as on leave. */
internal fun ConferenceServer.keepForReconnect(peer: Peer) {
    val socket = peer.socket
    if (ticker.isShutdown) return
    ticker.schedule({ synchronized(this) { if (peer.socket === socket) peer.room.remove(peer) } }, RECONNECT_SECONDS, TimeUnit.SECONDS)
}

/** A socket opened with the id of a peer in a room takes that peer over and hears the room's peer list again. */
internal fun ConferenceServer.resume(socket: SignalSocket) {
    val peer = findPeer(socket.peerId) ?: return
    peer.socket.peer = null
    peer.socket = socket
    socket.peer = peer
    val room = peer.room
    peer.notify("peer-list", obj("peers" to room.others(peer).associate { it.id to it.json() }, "room" to room.json(), "peer_count" to room.peers.size))
}

/**
 * Has [peerId]'s subscribe connection lose [percent] of the packets it receives from now on (its
 * next offer carries `a=x-packet-loss`, which the WebRTC stand-in's stats show), and tells the room
 * the peer's downlink score: 5 without loss, one less for every 5 percent, at least 1. False when
 * no such peer is in a room.
 */
fun ConferenceServer.simulatePacketLoss(peerId: String, percent: Int): Boolean = synchronized(this) {
    val peer = findPeer(peerId) ?: return false
    peer.packetLoss = percent
    peer.sendSubscribeOffer()
    val score = obj("peer_id" to peer.id, "downlink_score" to (5 - percent / 5).coerceIn(1, 5))
    peer.room.peers.values.forEach { it.notify("on-connection-quality-update", obj("peers" to listOf(score))) }
    true
}
