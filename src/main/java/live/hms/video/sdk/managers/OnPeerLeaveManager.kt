/*
 * Handles a peer-leave notification by emitting TRACK_REMOVED for the peer's audio, video and
 * auxiliary tracks while removing each from the store, then emitting PEER_LEFT and removing the
 * peer. An unknown peer id gives an empty list and an error log.
 */
package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

internal class OnPeerLeaveManager(override val store: SDKStore) : IManager<HMSNotifications.PeerLeave> {

    override fun manage(params: HMSNotifications.PeerLeave): List<SDKUpdate> {
        val list = mutableListOf<SDKUpdate>()
        with(store.getPeerById(params.peerId)) {
            this?.let { peer ->
                (peer as HMSRemotePeer)
                peer.audioTrack?.let {
                    list.add(
                        SDKUpdate.Track(
                            type = HMSTrackUpdate.TRACK_REMOVED,
                            track = it,
                            peer = peer,
                        )
                    )
                    store.remove(it)
                }
                peer.videoTrack?.let {
                    list.add(
                        SDKUpdate.Track(
                            type = HMSTrackUpdate.TRACK_REMOVED,
                            track = it,
                            peer = peer,
                        )
                    )
                    store.remove(it)
                }
                peer.auxiliaryTracks.forEach { track ->
                    list.add(
                        SDKUpdate.Track(
                            type = HMSTrackUpdate.TRACK_REMOVED,
                            track = track,
                            peer = peer,
                        )
                    )
                    store.remove(track)
                }
                // Track fields are nulled only after the removal updates are built; because the
                // updates hold this same peer object, consumers see a peer without tracks.
                peer.audioTrack = null
                peer.videoTrack = null
                peer.auxiliaryTracks.clear()
                // PEER_LEFT is appended after every TRACK_REMOVED update, so consumers see the
                // track removals first.
                list.add(
                    SDKUpdate.Peer(
                        type = HMSPeerUpdate.PEER_LEFT,
                        peer = peer,
                    )
                )
                store.remove(peer)
            } ?: run {
                HMSLogger.e(
                    TAG, "Received $params for non-existent peer, store=${this@OnPeerLeaveManager.store}"
                )
            }
        }
        return list
    }

    companion object {
        private const val TAG = "OnPeerLeaveManager"
    }
}
