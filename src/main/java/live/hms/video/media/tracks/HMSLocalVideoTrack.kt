package live.hms.video.media.tracks

import kotlinx.coroutines.launch
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.media.streams.HMSLocalStream
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

/**
 * Encapsulation of the local video track: the camera or screen feed that [capturer] delivers to
 * the native track, and the local operations on it.
 *
 * The capturer is started by whoever shows or publishes the track ([HMSCapturer.start]); muting
 * stops it and unmuting starts it again.
 *
 * @property stream related [HMSLocalStream]
 * @property settings
 */
class HMSLocalVideoTrack internal constructor(override val stream: HMSLocalStream,
                                              track: VideoTrack,
                                              settings: HMSVideoTrackSettings,
                                              source: String,
                                              internal val capturer: HMSCapturer) : HMSVideoTrack(stream, track, source), HMSLocalTrack {

    internal var signal: ISignal? = null
    internal var transceiver: RtpTransceiver? = null
    internal var sendLocalUpdate: ((HMSLocalTrack) -> Unit)? = null

    /**
     * @suppress
     */
    var settings: HMSVideoTrackSettings = settings
        private set

    init {
        // The track registers itself with its stream at construction.
        this.stream.tracks.add(this)
    }

    internal fun stopCapturing() {
        // Only stops capture; the capturer can be started again, as unmuting does.
        capturer.stop()
    }

    /** The camera capturer; a screen share track has none, so switching its camera throws. */
    private val camera get() = capturer as HMSVideoCapturer

    /** Switches to the camera of the other facing; [onAction] hears how it went. */
    suspend fun switchCamera(onAction: HMSActionResultListener? = null) = camera.switchCamera(onAction)

    /** Switches to the first camera with [face]; with none such it throws CantAccessCaptureDevice. */
    suspend fun switchCamera(face: CameraFacing, onAction: HMSActionResultListener? = null) = camera.switchCamera(face, onAction)

    /** Switches to the camera [deviceId] (an id of Android's CameraManager); an unknown id reaches [onAction] as an error. */
    suspend fun switchCamera(deviceId: String, onAction: HMSActionResultListener? = null) = camera.switchCamera(deviceId, onAction)

    override fun setDescription(value: String) {
        // Other peers learn the new description only through this track update. Without a signal,
        // the change stays local.
        description = value
        this.signal?.trackUpdate(listOf(
            HMSNotifications.Track.from(this)
        ))
    }

    /**
     * Change [isMute].
     * This controls sending video: muting stops the capturer, unmuting starts it again.
     *
     * @param value
     */
    override fun setMute(value: Boolean) {
        // A repeated value does nothing, so the capturer is never stopped or started twice.
        if (this.isMute == value) return
        // isMute changes at once, but capture, the enabled flag and the notifications follow on
        // the coroutine. A caller can therefore read the new value before capture has stopped.
        isMute = value

        HMSCoroutineScope.launch {
            if (value) stopCapturing() else capturer.start()
            setEnabled(!value)
            // The server hears the new state first, then sendLocalUpdate tells the SDK itself.
            this@HMSLocalVideoTrack.signal?.trackUpdate(listOf(
                HMSNotifications.Track.from(this@HMSLocalVideoTrack)
            ))
            sendLocalUpdate?.invoke(this@HMSLocalVideoTrack)
        }
    }

    override fun toString(): String {
        return "HMSLocalVideoTrack{" +
                "trackId=" + trackId +
                ", isEnabled=" + isEnabled() +
                ", settings=" + settings +
                '}'
    }
}
