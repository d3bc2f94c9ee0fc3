package live.hms.video.diagnostics

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSVideoTrack

/**
 *
 * This interface provides an update to listeners about the local video track [HMSVideoTrack] of the camera check
 */
interface HMSCameraCheckListener {
    /**
     * Triggered when the local video track is available.
     *
     * @param localVideoTrack an instance of [HMSVideoTrack]
     */
    fun onVideoTrack(localVideoTrack: HMSVideoTrack)

    /**
     * Triggered when the camera check fails.
     *
     * @param error [HMSException] the error instance which occurred during the camera check
     */
    fun onError(error: HMSException)
}
