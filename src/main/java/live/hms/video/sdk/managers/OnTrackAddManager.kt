/*
 * Joins the two halves of a remote track's arrival: the signalling metadata and the media track
 * object. A metadata notification sends each listed track through manage(data, peerId). If the
 * media track is already stored, it is attached to its peer and a TRACK_ADDED update is returned;
 * otherwise the metadata is kept in the store. When the media track arrives, manage(track) stores
 * it and looks for that kept metadata. If the metadata and its peer are found, it attaches the
 * track and reports it, so the update comes from whichever side finds the other already stored.
 */
package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

class OnTrackAddManager(override val store: SDKStore) : IManager<HMSNotifications.TrackMetadata> {

    override fun manage(params: HMSNotifications.TrackMetadata): List<SDKUpdate> {
        return params.run {
            val updates = arrayListOf<SDKUpdate>()
            // Every track in the notification belongs to the one peer it names, and the per-track
            // arrays are flattened into a single list; a notification with no tracks gives an
            // empty list.
            tracks.forEach { data ->
                    updates.addAll(this@OnTrackAddManager.manage(data, peer.peerId))
            }
            return@run updates
        }
    }

    fun manage(data: HMSNotifications.Track, peerId: String): Array<SDKUpdate> {
        val updates = arrayListOf<SDKUpdate>()
        // If the peer is not in the store, nothing is stored and an empty array is returned. The
        // cast below throws ClassCastException if the stored peer is not remote.
        store.getPeerById(peerId)?.let { peer ->
            peer as HMSRemotePeer
            val track = store.getTrackById(data.trackId)
            if (track != null) {
                store.updateRTCTrack(data)

                applyPeerToTrack(peer, track)

                updates.add(
                    SDKUpdate.Track(
                        HMSTrackUpdate.TRACK_ADDED,
                        track,
                        peer
                    )
                )
            } else {
                // The media track is not here yet, so the metadata is stored under the peer id;
                // manage(track) looks it up later by track id.
                store.add(data, peerId)
            }
        }
        return updates.toTypedArray()
    }

    fun manage(track: HMSTrack): List<SDKUpdate> {
        val updates = arrayListOf<SDKUpdate>()

        // The track is stored before anything else, so the getTrackById call in the mute check
        // below can find it even when no metadata exists yet.
        store.add(track)

        // With no stored metadata, no update is produced and the track stays in the store without
        // being attached to a peer.
        store.getTrackDataById(track.trackId)?.let {
            store.updateRTCTrack(it.trackData)
            val peer = store.getPeerById(it.peerId)
            peer?.let { peer ->
                peer as HMSRemotePeer
                applyPeerToTrack(peer, track)
                updates.add(
                    SDKUpdate.Track(
                        HMSTrackUpdate.TRACK_ADDED,
                        track,
                        peer
                    )
                )
            }
        }

        // While local playback is muted, a newly added remote audio track starts at volume 0 so it
        // stays silent; video tracks are left alone.
        if (store.localTracksMute) {
            val remoteTrack = store.getTrackById(track.trackId)
            if (remoteTrack is HMSRemoteAudioTrack) {
                remoteTrack.setVolume(0.0)
            }
        }

        return updates;
    }

    /**
     * Add track to relevant peer object
     * */
    private fun applyPeerToTrack(peer: HMSRemotePeer, track: HMSTrack) {
        // A "regular" track fills the peer's single audio or video slot and replaces any track
        // already there. Any other source is appended to auxiliaryTracks. A regular track whose
        // type is neither audio nor video is ignored.
        if (track.source == "regular") {
            when (track.type) {
                HMSTrackType.AUDIO -> {
                    peer.audioTrack = track as HMSRemoteAudioTrack
                }
                HMSTrackType.VIDEO -> {
                    peer.videoTrack = track as HMSRemoteVideoTrack
                }
                else -> {}
            }
        } else {
            peer.auxiliaryTracks.add(track)
        }
    }
}
