/*
 * Applies track-state notifications to remote peers. When the media track is stored, its current
 * mute flag and description are compared with the incoming values, a Track update is emitted for
 * each difference, and then the stored metadata is refreshed. When only the metadata is stored, it
 * is updated with no update emitted. When neither is stored, only an error is logged. The
 * per-track overload is also called directly during reconnection.
 */
package live.hms.video.sdk.managers

import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

class OnTrackUpdateManager(override val store: SDKStore) : IManager<HMSNotifications.TrackMetadata> {

    companion object {
        private const val TAG = "OnTrackUpdateManager"
    }

    override fun manage(params: HMSNotifications.TrackMetadata): List<SDKUpdate> {
        return params.run {
            val updates = arrayListOf<SDKUpdate>()
            tracks.forEach { data ->
                    updates.addAll(this@OnTrackUpdateManager.manage(data, peer.peerId))
            }
            return@run updates
        }
    }


    fun manage(data: HMSNotifications.Track, peerId: String): List<SDKUpdate> {

        val updates = arrayListOf<SDKUpdate>()

        store.getPeerById(peerId)?.let { peer ->
            require(!peer.isLocal)

            // update existing track
            store.getTrackById(data.trackId)?.also {
                // Only remote audio or video tracks are accepted; any other track type throws
                // IllegalArgumentException.
                require(it is HMSRemoteAudioTrack || it is HMSRemoteVideoTrack)

                // This check runs before updateRTCTrack below. For example, a stored isMute of
                // false against an incoming true emits TRACK_MUTED, and equal values emit nothing.
                if (it.isMute != data.isMute) {
                    val update =
                        if (data.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED
                    updates.add(
                        SDKUpdate.Track(
                            update,
                            it,
                            peer
                        )
                    )
                }

                // Checked separately from mute, so one notification can yield two updates for the
                // same track.
                if (it.description != data.description) {
                    updates.add(
                        SDKUpdate.Track(
                            HMSTrackUpdate.TRACK_DESCRIPTION_CHANGED,
                            it,
                            peer
                        )
                    )
                }

            }?.let {
                // update trackData
                store.updateRTCTrack(data)
            }
            ?:
            //update track metadata
            store.getTrackDataById(data.trackId)?.let {
                // The elvis chain lands here when getTrackById finds no media track. Metadata-only
                // tracks are updated with no SDKUpdate.
                store.updateTrackMetaData(peerId, data)
            } ?: HMSLogger.e(
                TAG,
                "onTrackUpdateNotification: Cannot find track for $data, peer=$peer"
            )
        }
            ?: HMSLogger.e(
                TAG,
                "onTrackUpdateNotification: Cannot find respective peer for track=$data" +
                        " , store=$store"
            )

        // Empty when the peer or track is missing or when nothing changed.
        return updates
    }

}
