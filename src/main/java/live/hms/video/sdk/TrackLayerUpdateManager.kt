/*
 * Turns server notices about which simulcast layer each remote video track receives into degraded
 * and restored track updates. For each listed track id it finds the track in the shared SDKStore,
 * compares the reported layer with the track's layer, and sets the track's degraded flag. An
 * update is emitted only when that flag flips and the track's peer is found.
 */
package live.hms.video.sdk

import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.managers.IManager
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

internal class TrackLayerUpdateManager(
    override val store: SDKStore
) : IManager<HMSNotifications.OnTrackLayerUpdate> {

    private val TAG = "TrackLayerUpdateManager"

    override fun manage(params: HMSNotifications.OnTrackLayerUpdate): List<SDKUpdate> {
        val updates = mutableListOf<SDKUpdate>()
        HMSLogger.v(TAG, "OnTrackLayerUpdate params: $params")

        // A null track map yields an empty list, and ids the store doesn't know are skipped.
        params.tracks?.forEach { (trackId, trackLayerInfo) ->
            val track = store.getTrackById(trackId) ?: return@forEach

            when (track) {
                is HMSRemoteVideoTrack -> {
                    val newSimulcastLayer = trackLayerInfo.currentSimulcastLayer
                    if (newSimulcastLayer != track.layer) {
                        // Only the NONE layer counts as degraded, so a move from one real layer to
                        // another leaves the flag false and emits nothing.
                        val isTrackDegraded = trackLayerInfo.currentSimulcastLayer == HMSSimulcastLayer.NONE
                        val wasPreviouslyDegraded = track.isDegraded

                        track.isDegraded = isTrackDegraded
                        if (isTrackDegraded != wasPreviouslyDegraded) {
                            store.getPeerByTrackId(track.trackId)?.let {
                                updates.add(SDKUpdate.Track((if (isTrackDegraded) HMSTrackUpdate.TRACK_DEGRADED else HMSTrackUpdate.TRACK_RESTORED), track, it))
                            }
                        }
                    }
                }
            }
        }
        HMSLogger.v(TAG, "Updates: $updates")


        return updates
    }
}
