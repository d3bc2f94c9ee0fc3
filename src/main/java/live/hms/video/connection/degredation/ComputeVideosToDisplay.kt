package live.hms.video.connection.degredation

import live.hms.video.connection.degredation.TrackDegradation.DegradationState
import live.hms.video.utils.HMSLogger

/**
 * Compute next state of the CurrentVideosToDisplay, given a [DegradationState].
 * This function handles consideration of the grace period & action only upon the end of the grace period,
 * restoration videos & track degradation.
 */
internal suspend fun TrackDegradation.computeVideosToDisplay(
    currentVidsToDisplay: CurrentVideosToDisplay,
    newDegState: DegradationState
): CurrentVideosToDisplay {
    // Calculate new video state
    var videosToDisplay = currentVidsToDisplay
    val maxVideos = videoTrackDegrader.getTotalVideos()
    // The current total video count is applied to the input and again to the result, so every
    // branch reports the same maximum.
    videosToDisplay = videosToDisplay.copy(maxVideos)
    val sent = when (newDegState) {
        is DegradationState.ConsideringDegrade -> {
            // Nothing changes until the grace period has ended; a null result falls back to the
            // input state.
            if (newDegState.hasGraceEnded()) {
                degrade(videosToDisplay)
            } else null

        }
        is DegradationState.Restoring -> {
            if (newDegState.hasGraceEnded()) {
                restore(videosToDisplay)
            } else null
        }
        DegradationState.INVALID -> {
            // INVALID leaves the displayed videos as they are.
            println("Was invalid")
            null
        }
        DegradationState.STANDBY -> {
            // No degradation info here
            videosToDisplay.copy(maxVideos, maxVideos)
        }
    } ?: videosToDisplay
    HMSLogger.d(TAG, "Sending $sent, with maxVideos: $maxVideos")
    // Reapplied because degrade or restore may return a copy with a different maximum.
    return sent.copy(maxVideos)
}
