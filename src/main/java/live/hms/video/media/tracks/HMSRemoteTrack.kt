/*
 * Sealed contract letting remote audio and video tracks report and toggle playback.
 */
package live.hms.video.media.tracks

sealed interface HMSRemoteTrack {

    fun isPlaybackAllowed() : Boolean
    fun setPlaybackAllowed(value: Boolean)
}
