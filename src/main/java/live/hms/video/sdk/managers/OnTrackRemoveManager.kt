/*
 * Removes a remote track. Its stored metadata gives the owning peer, and the track is cleared from
 * that peer's audio, video or auxiliary slot. It then emits TRACK_REMOVED and finally deletes the
 * track from the store.
 */
package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

class OnTrackRemoveManager(override val store: SDKStore) : IManager<HMSTrack> {
    companion object {
        private const val TAG = "OnTrackRemoveManager"
    }

    override fun manage(params: HMSTrack): List<SDKUpdate> {
        val updates = arrayListOf<SDKUpdate>()
        // Without stored metadata the peer cannot be found, so no update is emitted, but the store
        // removal below still runs.
        store.getTrackDataById(params.trackId)?.let {
            val peer = store.getPeerById(it.peerId)
            peer?.let { peer ->
                peer as HMSRemotePeer
                if (params.source == "regular") {
                    when (params.type) {
                        HMSTrackType.AUDIO -> peer.audioTrack = null
                        HMSTrackType.VIDEO -> peer.videoTrack = null
                        else -> {}
                    }
                } else {
                    // An auxiliary track is removed by equality with the given track object.
                    peer.auxiliaryTracks.remove(params)
                }
                updates.add(
                    SDKUpdate.Track(
                        HMSTrackUpdate.TRACK_REMOVED,
                        params,
                        peer
                    )
                )
            } ?: kotlin.run { HMSLogger.e(TAG, "No peer found $params") }
        }

        // Runs after the metadata lookup above and whether or not a peer was found.
        store.remove(params)
        return updates
    }
}
