package live.hms.video.media.capturers

import android.content.Context
import org.webrtc.Camera2Session
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerationAndroid.CaptureFormat.FramerateRange
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.Size
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.capturers.camera.CameraControl
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HmsVideoFrameListener
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HmsCamera
import live.hms.video.utils.SharedEglContext
import live.hms.video.utils.YuvFrame

/**
 * Camera capturer for a VideoSource. Frames flow from the camera through a local observer that
 * forwards every frame to the source and can also hand one frame to a listener.
 */
class HMSCameraCapturer(
    val context: Context,
    var source: VideoSource,
    private var settings: HMSVideoTrackSettings,
    private val analyticsEventsService: AnalyticsEventsService
): HMSCapturer {

    companion object {
        const val TAG = "HMSVideoCapturer"
        private const val LOCAL_CAMERA_CAPTURER_THREAD = "local-camera-capturer-thread"
    }

    private val capturer: CameraVideoCapturer
    /**
     * The camera thread and its handler belong to this texture helper. CameraControl reuses that
     * handler, so camera control work runs on the same thread that delivers frames.
     */
    private val surTexture: SurfaceTextureHelper = SurfaceTextureHelper.create(LOCAL_CAMERA_CAPTURER_THREAD, SharedEglContext.context)
    private var cameraControls: CameraControl? = null
    var isStarted = false

    private var currentCameraDeviceId: String
    var currentCameraFace: HMSVideoTrackSettings.CameraFacing? = null

    private val cameraCaptureObserver = object: CapturerObserver {
        // The observer reads the current value of source on every call. Reassigning source
        // therefore redirects later frames without re-initialising the capturer.
        override fun onCapturerStarted(success: Boolean) = source.capturerObserver.onCapturerStarted(success)

        override fun onCapturerStopped() = source.capturerObserver.onCapturerStopped()

        override fun onFrameCaptured(frame: VideoFrame?) {
            // The source always gets the frame first. The listener copy is taken only after that
            // and only when a listener is set.
            source.capturerObserver.onFrameCaptured(frame)
            if(videoFrameListener!=null && frame != null){
                processFrameAndFireCallback(frame)
            }
        }
    }

    private var videoFrameListener: HmsVideoFrameListener? = null

    fun getSurfaceTexture() = surTexture

    fun getCameraControl(): CameraControl? = cameraControls

    private var hmsCamera = HmsCamera(context, analyticsEventsService)

    init {
        // The device id has to be resolved before createCapturer, and the log prefix below
        // captures it once. Log lines keep naming the first device even after a switch.
        currentCameraDeviceId = hmsCamera.getDeviceId(settings.cameraFacing)
        capturer = hmsCamera.enumerator.createCapturer(
            currentCameraDeviceId,
            object : CameraVideoCapturer.CameraEventsHandler {

                val logPrefix = "DeviceName=$currentCameraDeviceId CameraVideoCapturer.CameraEventsHandler."
                override fun onCameraError(errorDescription: String?) {
                    HMSLogger.e(TAG, "${logPrefix}onCameraError: $errorDescription")
                }

                override fun onCameraDisconnected() {
                    HMSLogger.d(TAG, "${logPrefix}onCameraDisconnected")
                }

                override fun onCameraFreezed(errorDescription: String?) {
                    HMSLogger.d(TAG, "${logPrefix}onCameraFreezed: $errorDescription")
                }

                override fun onCameraOpening(cameraName: String?) {
                    HMSLogger.d(TAG, "${logPrefix}onCameraOpening: $cameraName")
                }

                override fun onFirstFrameAvailable() {
                    HMSLogger.d(TAG, "${logPrefix}onFirstFrameAvailable")
                }

                override fun onCameraClosed() {
                    HMSLogger.d(TAG, "${logPrefix}onCameraClosed")
                }
            },
            {
                // Keep reference
                if (it is Camera2Session) {
                    // The session callback can fire again when the camera reopens, for example
                    // after a switch. CameraControl is created once and then only told about each
                    // new session.
                    if (cameraControls == null) {
                        cameraControls = CameraControl(
                            surTexture.handler,
                            context,
                            analyticsEventsService
                        )
                    }
                    // Report that the session has updated
                    cameraControls?.onCameraSessionUpdate(it)
                }
            }
        )

        // Initialisation must come after createCapturer and before any startCapture. The surface
        // texture and observer given here receive every frame.
        capturer.initialize(surTexture, context, cameraCaptureObserver)
    }

    /**
     * Updates the settings and emulates switching the camera to a [newSetting] and applies it.
     */
    internal suspend fun setSettings(newSetting: HMSVideoTrackSettings) {
        val oldSettings = settings
        settings = newSetting

        // The format is only recomputed when resolution or frame rate changed. The first such
        // change also starts capture if start() was never called.
        if(newSetting.resolution != oldSettings.resolution || newSetting.maxFrameRate != oldSettings.maxFrameRate) {
            val (size, frameRate) = getClosestSizeAndFps()
            // isStarted is only read in the block below. Changing the format on a capturer that
            // has not started would not begin capture, so this path starts it instead.
            if (!isStarted) {
                capturer.startCapture(size.width, size.height, frameRate.max)
                isStarted = true
            } else {
                capturer.changeCaptureFormat(size.width, size.height, frameRate.max)
            }
        }

        // The facing change is applied after the format change. getClosestSizeAndFps above still
        // used the device that was current before the switch.
        if(newSetting.cameraFacing != oldSettings.cameraFacing) {
            switchCamera(newSetting.cameraFacing, null)
        }
    }

    suspend fun switchCamera(onAction: HMSActionResultListener?) {
        val newFace = when(settings.cameraFacing) {
            HMSVideoTrackSettings.CameraFacing.FRONT -> HMSVideoTrackSettings.CameraFacing.BACK
            HMSVideoTrackSettings.CameraFacing.BACK -> HMSVideoTrackSettings.CameraFacing.FRONT
        }

        switchCamera(newFace, onAction)
    }

    /**
     * Switches the camera and sends the result to onAction.
     */
    suspend fun switchCamera(face: HMSVideoTrackSettings.CameraFacing, onAction: HMSActionResultListener?) {
        // A failure from getDeviceId goes to onAction; a cancellation goes on to the caller.
        try {
            val deviceId = hmsCamera.getDeviceId(face)
            switchCamera(deviceId, face, onAction)
        } catch (e: HMSException) {
            onAction?.onError(e)
        }
    }
    /**
    * Adds a Video Frame capturer instance to the class.
    * The instance is used to capture a frame in the onFrameCaptured() callback.
    *
    * @param videoFrameListener Instance of the [HmsVideoFrameListener] interface.
    *
    * @see HmsVideoFrameListener
    */
    fun addVideoFrameCapturer(videoFrameListener: HmsVideoFrameListener) {
        this.videoFrameListener = videoFrameListener
    }

    /**
    * Processes the YUV Frame and get a bitmaps from that frame.
    * Call the onFrameCaptured function and bitmaps to that function.
    *
    * @param frame Instance of [VideoFrame]
    *
    * @see VideoFrame
    */
    private fun processFrameAndFireCallback(frame: VideoFrame) {

        // 1. converting yuv frame to bitmap.
        val rotation = 0
        val yuvFrame = YuvFrame(frame, rotation, frame.timestampNs)
        // YuvFrame builds a bitmap from the frame. This runs inline on the capture thread for the
        // one frame being delivered.
        val inputFrameBitmap = yuvFrame.bitmap

        // 2. fire the callback
        videoFrameListener?.onFrameCaptured(inputFrameBitmap)

        // 3. free listener and it's object
        videoFrameListener = null
    }

    /**
     * Switches the camera and allows callback.
     */
    suspend fun switchCamera(
        deviceId: String,
        givenFace: HMSVideoTrackSettings.CameraFacing?,
        onAction: HMSActionResultListener?
    ) {
        // Ignore the request if the device is already in use.
        if(deviceId == currentCameraDeviceId) {
            // The device asked for is the one in use, so onAction hears success.
            HMSLogger.w(TAG, "switchCamera: Ignoring request to switch from $currentCameraDeviceId -> $deviceId")
            onAction?.onSuccess()
            return
        }

        val face = givenFace ?: hmsCamera.getCameraFaceFromId(deviceId)
            ?: run {
                val error = ErrorFactory.TracksErrors.GenericTrack(
                    ErrorFactory.Action.TRACK,
                    "It cannot be determined if $deviceId is front facing or back facing. " +
                            "Camera was not switched.",
                    isTerminal = false
                )
                onAction?.onError(error)
                return
            }
        // The deferred lets this suspend function wait for the callback-based switch, so callers
        // resume only after the switch succeeds or fails.
        val deferred = CompletableDeferred<String?>()
        capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // Settings, the face and the device id change only on success. After an error the
                // old device stays current and a retry is not ignored.
                settings.cameraFacing = face
                currentCameraFace = face
                currentCameraDeviceId = deviceId
                onAction?.onSuccess()
                deferred.complete(null)
            }

            override fun onCameraSwitchError(errorDescription: String) {
                val error = ErrorFactory.TracksErrors.GenericTrack(
                    ErrorFactory.Action.TRACK,
                    errorDescription
                )
                error.isTerminal = false
                onAction?.onError(error)
                deferred.complete(errorDescription)
            }
        }, deviceId)

        // A null result means success. Any string is the error description, which is logged in
        // addition to onAction.onError.
        deferred.await()?.let { HMSLogger.e(TAG, "Implement onAction to be made aware of these. $it") }
    }

    /**
     * Starts the camera capturer.
     */
    override fun start() {
        val (size, frameRate) = getClosestSizeAndFps()
        capturer.startCapture(size.width, size.height, frameRate.max)
        isStarted = true
    }

    /**
     * Stops the camera capturer.
     */
    override fun stop() {
        // stopCapture runs on a separate thread so that it blocks
        // for at most 3 seconds.
        val executor = Executors.newSingleThreadExecutor()
        val future: Future<*> = executor.submit {
            capturer.stopCapture()
        }
        try {
            future.get(3000, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // On timeout the task is interrupted, but capture may still be stopping in the
            // background.
            future.cancel(true)
        } catch (e: Exception) {
        } finally {
            executor.shutdownNow()
        }
    }

    override fun dispose() {
        // The texture helper is disposed after the source. Any exception is swallowed, so the
        // remaining steps are skipped once one fails.
        super.dispose()
        kotlin.runCatching {
            source.dispose()
            surTexture.stopListening()
            surTexture.dispose()
        }
    }

    /**
     * This function will be used to get the Size and FrameRate that needs to
     * be set for the camera.
     *
     * @return [Pair] of the Size and FrameRate that user needs to set
     */
    private fun getClosestSizeAndFps(): Pair<Size, FramerateRange> {
        val sizes = mutableListOf<Size>()
        val fpsRanges = mutableListOf<FramerateRange>()
        var isPotraitResolutionAvailable = false

        hmsCamera.enumerator.getSupportedFormats(currentCameraDeviceId).forEach {
            // A single format taller than it is wide marks the device as offering portrait sizes.
            if(it.height > it.width){
                isPotraitResolutionAvailable = true
            }
            sizes.add(
                Size(
                    it.width,
                    it.height
                )
            )
            fpsRanges.add(
                FramerateRange(
                    it.framerate.min,
                    it.framerate.max
                )
            )
        }
        // No formats usually means the device could not be queried. An analytics event is flushed
        // before throwing so the failure is recorded.
        if (sizes.isEmpty() || fpsRanges.isEmpty()) {
            val videoPublishException =
                ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                    ErrorFactory.Action.TRACK,
                    "camera",
                    "Camera occupied. Sizes was $sizes and fpsRanges are $fpsRanges both must be non-empty."
                )
            analyticsEventsService
                .queue(AnalyticsEventFactory.videoPublishFail(videoPublishException))
                .flush()
            throw videoPublishException
        }

        HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Supported Sizes: $sizes")
        HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Supported FrameRate Ranges: $fpsRanges")

        var inputWidth = settings.resolution.width
        var inputHeight = settings.resolution.height
        // With only landscape formats, the request is turned to landscape so that portrait
        // requests still match. For example, 480x640 becomes width 640, height 480.
        if(!isPotraitResolutionAvailable){

            inputWidth = if(settings.resolution.width > settings.resolution.height){
                settings.resolution.width
            } else{
                settings.resolution.height
            }

            inputHeight = if(settings.resolution.width < settings.resolution.height){
                settings.resolution.width
            } else{
                settings.resolution.height
            }
        }

        val closestSize = CameraEnumerationAndroid.getClosestSupportedSize(sizes, inputWidth , inputHeight)
        // The closest range is chosen for maxFrameRate, and callers use only its max as the
        // capture fps.
        val closestFpsRange = CameraEnumerationAndroid.getClosestSupportedFramerateRange(fpsRanges, settings.maxFrameRate)
        HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Using Size=$closestSize FrameRate Range=$closestFpsRange")

        return Pair(closestSize, closestFpsRange)
    }

    /**
     * This function will be used to get the camera dimension and FPS
     * from the current settings.
     *
     * @return [Pair] of Size and FrameRate
     */
    fun getInputResolution(): Pair<Size, Int> =
        Pair(Size(settings.resolution.width, settings.resolution.height), settings.maxFrameRate)

    /**
     * This function will be used to set FPS for the camera capture.
     */
    fun changeInputFps(fps: Int) =
        capturer.changeCaptureFormat(settings.resolution.width, settings.resolution.height, fps)
}
