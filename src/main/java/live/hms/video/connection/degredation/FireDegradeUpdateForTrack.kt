package live.hms.video.connection.degredation

import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

/**
 * Marks this track as degraded and fires a track degradation update
 * for the peer owning it.
 */
internal suspend fun fireDegradeUpdateForTrack(
    track: HMSRemoteVideoTrack,
    store: SDKStore,
    degradation: TrackDegradation
) {
    // Set before the peer lookup, so the track stays degraded even when no owning peer is found.
    track.isDegraded = true
    track.layer = HMSSimulcastLayer.NONE
    // Without an owning peer no update is fired.
    val peer = store.getPeerByTrackId(track.trackId)
    peer?.let {
        degradation.fireUpdates(
            listOf(
                SDKUpdate.Track(
                    HMSTrackUpdate.TRACK_DEGRADED, track, peer
                )
            )
        )
    }
}
