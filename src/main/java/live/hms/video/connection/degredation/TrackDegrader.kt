package live.hms.video.connection.degredation

import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate

/**
 * Base of the degraders: degrades or restores one remote video track and tells what changed.
 */
internal abstract class TrackDegrader(private val store: SDKStore) {

    /**
     * Sets the track's degraded state. Returns the update to fire, or null when the state did not
     * change or no peer owns the track.
     */
    protected fun changeTrackAndGetUpdate(degrade: Boolean, track: HMSRemoteVideoTrack): SDKUpdate.Track? {
        // No change means no update, so repeating the same call fires once at most.
        if (track.isDegraded == degrade) return null
        track.isDegraded = degrade
        // With no owning peer the flag is already changed; only the update is skipped.
        val peer = store.getPeerByTrackId(track.trackId) ?: return null
        return SDKUpdate.Track(
            if (degrade) HMSTrackUpdate.TRACK_DEGRADED else HMSTrackUpdate.TRACK_RESTORED,
            track,
            peer
        )
    }
}
