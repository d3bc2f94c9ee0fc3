/*
 * Brings the store in line with the full peer list received on reconnection by passing each
 * difference to the single-purpose managers. Remote peers missing from the list leave first. Each
 * listed peer then either already exists, in which case its tracks are compared (removed, added or
 * updated) and the peer itself is updated, or is new, in which case it joins and then gets its
 * tracks. The room's peer count and room updates come last, and all updates are returned in that
 * order.
 */
package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

/**
 * It's used on reconnection
 * */
internal class ReconnectPeerListManager(
    override val store: SDKStore,
    private val onTrackAddManager: OnTrackAddManager,
    private val onTrackRemoveManager: OnTrackRemoveManager,
    private val onPeerJoinManager: OnPeerJoinManager,
    private val onPeerLeaveManager: OnPeerLeaveManager,
    private val onTrackUpdateManager: OnTrackUpdateManager,
    private val onPeerUpdateManager: OnPeerUpdateManager,
) : IManager<HMSNotifications.PeerList> {

    override fun manage(params: HMSNotifications.PeerList): List<SDKUpdate> {
        val updates = arrayListOf<SDKUpdate>()
        // remove all peers not in this list
        store.filterRemotePeers {
            // A null peersMap counts as an empty list, so every remote peer is removed.
            params.peersMap?.containsKey(it.peerID)?.not() ?: true
        }.forEach { peer ->
            updates.addAll(
                onPeerLeaveManager.manage(
                    HMSNotifications.PeerLeave(
                        peer.peerID,
                        peer.hmsRole.name,
                        HMSNotifications.PeerInfo(
                            peer.name,
                            peer.metadata,
                            ""
                        )
                    )
                )
            )
        }

        // update existing peers and their tracks, add new peers
        params.peers.forEach {
            store.getPeerById(it.peerId)?.also { peer ->
                val oldTracks = arrayListOf<HMSTrack>().apply {
                    // The old tracks are copied into a new list first, because removals below
                    // change peer.auxiliaryTracks and that collection must not be iterated while
                    // it changes.
                    addAll(peer.auxiliaryTracks)
                    peer.audioTrack?.let { a -> add(a) }
                    peer.videoTrack?.let { v -> add(v) }
                }

                oldTracks.forEach { track ->
                    if (!it.containsTrack(track.trackId)) {
                        updates.addAll(onTrackRemoveManager.manage(track))
                    }
                }

                // Example: old tracks {a, b} and new list {b, c} mean a was removed above, c is
                // added and b goes through the update path.
                it.tracks.forEach { newTrack ->
                    if (peer.getTrackById(newTrack.trackId) == null) {
                        updates.addAll(onTrackAddManager.manage(newTrack, peer.peerID))
                    } else {
                        updates.addAll(onTrackUpdateManager.manage(newTrack, peer.peerID))
                    }
                }

                updates.addAll(onPeerUpdateManager.manage(it))
            } ?: kotlin.run {
                // The join is handled before the tracks because OnTrackAddManager drops tracks
                // whose peer is not in the store.
                updates.addAll(onPeerJoinManager.manage(it.toPeerJoin()))
                it.tracks.forEach { track ->
                    updates.addAll(onTrackAddManager.manage(track, it.peerId))
                }
            }
        }

        // With no room in the list, the peer count is left unchanged.
        params.room?.setPeerCount(params.peerCount)

        updates.addAll(UseCaseUpdateHmsRoom().updateHmsRoom(params.room, store))
        return updates
    }


}
