package live.hms.video.media.tracks

import live.hms.video.media.streams.HMSMediaStream
import org.webrtc.MediaStreamTrack

/**
 * An abstract class that represents a media track in the call
 */
abstract class HMSTrack(internal open val stream: HMSMediaStream,
                        internal val nativeTrack: MediaStreamTrack,
                        var source: String = HMSTrackSource.REGULAR
) {
    abstract val type : HMSTrackType

    /**
     * Fixed at construction from the native track; equality depends on it, so tracks with the same
     * id compare equal.
     */
    val trackId : String = nativeTrack.id()

    var description : String = String()
        internal set

    var isMute : Boolean = false
        internal set

    /**
     * Seeded from the native track and updated after each setEnabled so the cached flag mirrors
     * nativeTrack.
     */
    protected var isEnabled : Boolean = nativeTrack.enabled()

    internal fun isEnabled() = isEnabled

    internal open suspend fun setEnabled(enabled:Boolean) {
        nativeTrack.setEnabled(enabled)
        isEnabled = enabled
    }

    override fun toString(): String {
        return "HMSTrack(trackId=$trackId, isEnabled=$isEnabled, type=$type)"
    }

    /**
     * Compares only trackId, and hashCode hashes only trackId, so equal tracks hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return trackId == (other as? HMSTrack)?.trackId
    }

    override fun hashCode(): Int = trackId.hashCode()
}
