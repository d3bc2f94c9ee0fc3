package live.hms.video.connection.degredation

import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus

internal suspend fun combineTotalDegradationInfo(
    t1: CurrentVideosToDisplay,
    t2: CentralTrackStatus.TrackInfo?
): TrackDegradationManager.TotalDegradationInfo {
    // Null track info is passed through as is when no central track status is available.
    return TrackDegradationManager.TotalDegradationInfo(t1, t2)
}
