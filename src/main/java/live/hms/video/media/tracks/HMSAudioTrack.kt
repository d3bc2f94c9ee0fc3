package live.hms.video.media.tracks

import live.hms.video.media.streams.HMSMediaStream
import org.webrtc.AudioTrack

/**
 * Hms audio track.
 * Audio track wrapper, a [HMSTrack] subclass specifically for Audio tracks.
 *
 * <p>
 * Internal classes should not attempt to manage the nativeTrack directly
 * at all times prefer delegating call to [HMSTrack] for any action
 * related to the track.
 * @property [type] [HMSTrackType.AUDIO]
 * @constructor
 *
 * @param nativeTrack
 */
@OpenClass
open class HMSAudioTrack(stream: HMSMediaStream, nativeTrack: AudioTrack, source:String= "regular") : HMSTrack(stream, nativeTrack, source = source) {
    /**
     * Fixed to AUDIO for every instance, including local subclasses, so callers can branch on type
     * without casting.
     */
    override val type = HMSTrackType.AUDIO

    /**
     * Reports trackId and the live enabled state only; isEnabled() is read at call time, not
     * cached.
     */
    override fun toString(): String {
        return "HMSAudioTrack{" +
                "trackId=" + trackId +
                ", isEnabled=" + isEnabled() +
                '}'
    }
}
