/*
 * Wraps a remote WebRTC audio track: playback permission maps onto the enabled flag, and volume is
 * pushed to the native track and remembered.
 */
package live.hms.video.media.tracks

import androidx.annotation.FloatRange
import kotlinx.coroutines.launch
import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.utils.HMSCoroutineScope
import org.webrtc.AudioTrack

class HMSRemoteAudioTrack(
    override val stream: HMSRemoteStream,
    nativeTrack: AudioTrack,
    source: String = "regular"
) :
    HMSAudioTrack(stream, nativeTrack, source), HMSRemoteTrack {

    internal var volume = 1.0
        private set

    override fun isPlaybackAllowed(): Boolean = isEnabled

    override fun setPlaybackAllowed(value: Boolean) {
        // Enabling runs in a coroutine, so isPlaybackAllowed may still return the old value right
        // after this call.
        HMSCoroutineScope.launch {
            super.setEnabled(value)
        }
    }

    fun setVolume(@FloatRange(from = 0.0, to = 10.0) value: Double) {
        (this.nativeTrack as AudioTrack).setVolume(value)
        volume = value
    }

    override fun toString(): String {
        return "HMSRemoteAudioTrack{trackId=$trackId, isEnabled=$isEnabled}"
    }
}
