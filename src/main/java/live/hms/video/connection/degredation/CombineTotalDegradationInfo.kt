/*
 * Packs the videos-to-display value and the latest track info, which may be null, into one
 * TotalDegradationInfo, passing both through unchanged.
 */
package live.hms.video.connection.degredation

import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus

internal suspend fun combineTotalDegradationInfo(
    videosToDisplay: CurrentVideosToDisplay,
    latestTrackInfo: CentralTrackStatus.TrackInfo?
): TrackDegradationManager.TotalDegradationInfo {
    return TrackDegradationManager.TotalDegradationInfo(videosToDisplay, latestTrackInfo)
}
