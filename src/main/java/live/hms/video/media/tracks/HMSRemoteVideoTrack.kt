/*
 * Wraps a remote WebRTC video track and chooses which simulcast layer to request from the remote
 * stream: HIGH while a sink is attached and nothing is degraded, NONE when degraded or a sink is
 * removed. Sink changes run in coroutines that first consult the sinkState callback.
 */
package live.hms.video.media.tracks

import kotlinx.coroutines.launch
import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class HMSRemoteVideoTrack(
    override val stream: HMSRemoteStream,
    nativeTrack: VideoTrack,
    source: String = "regular",
    private val sinkState: suspend (Boolean, HMSRemoteVideoTrack) -> Boolean
) : HMSVideoTrack(stream, nativeTrack, source), HMSRemoteTrack {

    /**
     * Each assignment launches a request to the stream but stores the value at once, so the field
     * can change before the stream has acted.
     */
    internal var layer: HMSSimulcastLayer = HMSSimulcastLayer.NONE
        set(value) {
            // Asks the remote stream for the new simulcast layer
            HMSCoroutineScope.launch {
                stream.setVideo(value)
            }
            field = value
        }

    val TAG = "HMSRemoteVideoTrack"


    override var isDegraded = false
        /**
         * Only a real change moves the layer, so setting the same value again sends no request;
         * true maps to NONE and false to HIGH.
         */
        internal set(value) {
            if (value != field) {
                field = value
                if (field) {
                    layer = HMSSimulcastLayer.NONE
                } else {
                    layer = HMSSimulcastLayer.HIGH
                }
            }
        }

    override fun isPlaybackAllowed() = isEnabled

    override fun setPlaybackAllowed(value: Boolean) {
        HMSCoroutineScope.launch {
            super.setEnabled(value)
        }
    }

    override fun addSink(sink: VideoSink) {
        HMSCoroutineScope.launch {
            HMSLogger.d(TAG, "Calling addsink")
            val clientSideDegradation: Boolean = sinkState(true, this@HMSRemoteVideoTrack)
            if (!isDegraded && !clientSideDegradation) {
                HMSLogger.d(TAG, "Turning video on")
                layer = HMSSimulcastLayer.HIGH
            } else HMSLogger.d(TAG, "NOT turning video on")
            super.addSink(sink)
        }
    }

    override fun removeSink(sink: VideoSink) {
        HMSCoroutineScope.launch {
            val clientSideDegradation = sinkState(false, this@HMSRemoteVideoTrack)
            if (!clientSideDegradation && isDegraded)
                isDegraded = false
            // The layer drops to NONE on every removal, whatever the callback returns.
            layer = HMSSimulcastLayer.NONE
            super.removeSink(sink)
        }
    }

    override fun toString(): String {
        return "HMSRemoteVideoTrack{trackId=$trackId, isEnabled=$isEnabled}"
    }

}
