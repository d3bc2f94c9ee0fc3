/*
 * Caps how many remote video tracks stay undegraded. setVideoCount gets the added tracks in
 * priority order from VideoTrackPrioritization and restores the first allowedCount. It degrades
 * the rest through the inherited changeTrackAndGetUpdate, sends the collected updates to
 * fireUpdates in one batch, and records an analytics event per track before flushing.
 * getTotalVideos counts the tracks that centralTrackStatus reports as active.
 */
package live.hms.video.connection.degredation

import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.utils.HMSLogger

internal class SubscribeVideoTrackDegrader(
    private val sdkStore: SDKStore,
    private val fireUpdates: (trackUpdates: List<SDKUpdate>) -> Unit,
    private val centralTrackStatus: CentralTrackStatus,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator,
    private val videoTrackPrioritization: VideoTrackPrioritization = VideoTrackPrioritization(
        centralTrackStatus::getAllActiveVideoTracks
    )
) : TrackDegrader(sdkStore), IVideoTrackDegrader {

    private val TAG = "ActiveVideoCounter"

    /**
     * Counts by walking the active-track list, so the result is that list's size, and an empty
     * list gives 0.
     */
    override suspend fun getTotalVideos(): Int {
        var numVideos = 0
        HMSLogger.d(TAG, "Getting total videos")

        centralTrackStatus.getAllActiveVideoTracks().map { videoTrack ->
            numVideos++
            HMSLogger.d(TAG, "Including track $videoTrack")
        }
        HMSLogger.d(TAG, "Videos found: $numVideos")
        return numVideos

    }

    override suspend fun setVideoCount(allowedCount: Int) {
        HMSLogger.d(TAG, "The allowed videos is $allowedCount")


        // Tracks reached before this counter hits allowedCount stay restored; e.g. allowedCount 2
        // over sorted tracks A, B, C restores A and B and degrades C, while 0 or a negative value
        // degrades every track.
        var enabledSoFar = 0;

        videoTrackPrioritization.sortAddedVideoTracksByPriority(sdkStore).also { tracks ->
            HMSLogger.d(TAG, "Tracks sorted by priority")
            val trackUpdates = mutableListOf<SDKUpdate.Track>()
            tracks.forEach { remoteVideoTrack ->

                if (enabledSoFar < allowedCount) {
                    // Only non-null updates are collected, but the counter and the analytics event
                    // advance either way.
                    changeTrackAndGetUpdate(false, remoteVideoTrack)?.also { trackUpdates.add(it) }
                    enabledSoFar++
                    HMSLogger.d(remoteVideoTrack.TAG, "Setting not degraded")
                    subscribeDegradationAnalyticsGenerator.event(
                        System.currentTimeMillis(),
                        false,
                        remoteVideoTrack.trackId
                    )
                } else {
                    changeTrackAndGetUpdate(true, remoteVideoTrack)?.also { trackUpdates.add(it) }
                    HMSLogger.d(remoteVideoTrack.TAG, "Setting degraded")
                    subscribeDegradationAnalyticsGenerator.event(
                        System.currentTimeMillis(),
                        true,
                        remoteVideoTrack.trackId
                    )
                }

                HMSLogger.d(TAG, "Degradation/Restoration applied.")

            }
            // One batch goes out per call, even when the list is empty.
            fireUpdates(trackUpdates)
        }
        subscribeDegradationAnalyticsGenerator.flush()

    }
}
