/*
 * Wraps a WebRTC video track so renderers can attach sinks. It records whether a sink is attached
 * and carries a degraded flag that only code in this module can change.
 */
package live.hms.video.media.tracks

import live.hms.video.media.streams.HMSMediaStream
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

open class HMSVideoTrack(
    stream: HMSMediaStream,
    nativeTrack: VideoTrack,
    source: String
) : HMSTrack(stream, nativeTrack, source) {
    override val type = HMSTrackType.VIDEO
    /**
     * This is a single flag, not a count. Removing any sink clears it even if other sinks are
     * still attached.
     */
    internal var isAdded: Boolean = false
        private set

    open var isDegraded = false
        internal set

    open fun addSink(sink: VideoSink){
        (nativeTrack as VideoTrack).addSink(sink)
        isAdded = true
    }

    open fun removeSink(sink: VideoSink){
        (nativeTrack as VideoTrack).removeSink(sink)
        isAdded = false
    }

    override fun toString(): String {
        return "HMSVideoTrack{" +
                "trackId=" + trackId +
                ", isEnabled=" + isEnabled() +
                ", isDegraded:" + isDegraded +
                '}';
    }
}
