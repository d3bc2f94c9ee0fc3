/*
 * Drives a WebRTC camera capturer that feeds frames into the given VideoSource. It uses Camera2
 * enumeration when supported and falls back to Camera1. Construction picks a device matching
 * settings.cameraFacing and initializes the capturer on a dedicated SurfaceTexture thread. start,
 * setSettings and changeInputFps then set the capture format, choosing the supported size and
 * frame-rate range closest to the settings. The switchCamera overloads change the live device;
 * currentCameraDeviceId and currentCameraFace record which camera is in use and change only after
 * a successful switch. When no camera or no capture format is found, a capture-device error is
 * queued and flushed to analytics, then thrown.
 */
package live.hms.video.media.tracks

import android.content.Context
import android.util.AndroidException
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.ErrorFactory
import live.hms.video.error.ErrorFactory.Action
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HmsCameraEnumerator
import live.hms.video.utils.SharedEglContext
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerationAndroid.CaptureFormat.FramerateRange
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.Size
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

internal class HMSVideoCapturer(
    context: Context,
    var source: VideoSource,
    private var settings: HMSVideoTrackSettings,
    private val analyticsEventsService: AnalyticsEventsService ) : HMSCapturer {

    /**
     * Owns its own capture thread and shares the EGL context from SharedEglContext; dispose
     * releases it after the capturer.
     */
    val surfaceTexture: SurfaceTextureHelper = SurfaceTextureHelper.create(
        LOCAL_CAMERA_CAPTURER_THREAD,
        SharedEglContext.context,
    )

    /**
     * Camera1Enumerator(false) captures to byte buffers instead of textures.
     */
    private val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
        HmsCameraEnumerator(context)
    } else {
        Camera1Enumerator(false)
    }

    /**
     * Resolved while the object is constructed, so when no camera matches the configured facing
     * the constructor throws the error built in getDeviceId.
     */
    private var currentCameraDeviceId = getDeviceId()
    /**
     * The face is read from the chosen device rather than copied from settings, so it reflects the
     * hardware actually in use.
     */
    private var currentCameraFace = if (enumerator.isFrontFacing(currentCameraDeviceId)) {
        CameraFacing.FRONT
    } else {
        CameraFacing.BACK
    }

    /**
     * The events handler only logs. logPrefix is fixed when the handler is created, so after a
     * switch the log lines still name the first device.
     */
    private val capturer: CameraVideoCapturer = enumerator.createCapturer(
        currentCameraDeviceId,
        object : CameraVideoCapturer.CameraEventsHandler {
            val logPrefix =
                "DeviceName=$currentCameraDeviceId CameraVideoCapturer.CameraEventsHandler."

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
        })

    companion object {
        const val TAG = "HMSVideoCapturer"
        private const val LOCAL_CAMERA_CAPTURER_THREAD = "local-camera-capturer-thread"
    }

    init {
        // Must run before startCapture; frames reach the track through the source's
        // capturerObserver.
        capturer.initialize(surfaceTexture, context, source.capturerObserver)
    }

    /**
     * settings is replaced first because getClosestSizeAndFps reads it. For example, changing only
     * maxFrameRate from 30 to 15 re-runs format selection on the current device and leaves the
     * camera alone. A facing change then switches devices and does not notify any listener.
     */
    internal suspend fun setSettings(newSettings: HMSVideoTrackSettings) {
        val old = settings
        settings = newSettings
        // Change resolution or frame rate
        if (newSettings.resolution != old.resolution || newSettings.maxFrameRate != old.maxFrameRate) {
            val (size, frameRateRange) = getClosestSizeAndFps()
            capturer.changeCaptureFormat(size.width, size.height, frameRateRange.max)
        }
        // Switch Camera
        if (newSettings.cameraFacing != old.cameraFacing) {
            switchCamera(newSettings.cameraFacing, null)
        }
    }

    /**
     * Toggles from currentCameraFace, the face of the live device, so it still works when
     * settings.cameraFacing has gone out of step with it.
     */
    suspend fun switchCamera(onAction: HMSActionResultListener?) {
        val newFacing = when (currentCameraFace) {
            CameraFacing.FRONT -> CameraFacing.BACK
            CameraFacing.BACK -> CameraFacing.FRONT
        }
        switchCamera(newFacing, onAction)
    }

    /**
     * getDeviceId throws CantAccessCaptureDevice before any switch begins when no camera has the
     * requested face.
     */
    suspend fun switchCamera(face: CameraFacing, onAction: HMSActionResultListener?) {
        val deviceId = getDeviceId(face)
        switchCamera(deviceId, onAction)
    }

    suspend fun switchCamera(deviceId: String, onAction: HMSActionResultListener?) {
        // Ignoring request to switch to the same camera; it is the one in use, so onAction hears
        // success
        if (deviceId == currentCameraDeviceId) {
            HMSLogger.w(
                TAG,
                "switchCamera: Ignoring request to switch from $currentCameraDeviceId -> $deviceId"
            )
            onAction?.onSuccess()
            return
        }

        // Switch camera
        val deferred = CompletableDeferred<String?>()
        // Bridges the capturer's callback into this coroutine. Each callback first notifies
        // onAction, then completes the deferred with null on success or with the error text on
        // failure.
        val cameraSwitchHandler =
            object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    onAction?.onSuccess()
                    deferred.complete(null)
                }

                override fun onCameraSwitchError(errorDescription: String) {
                    onAction?.onError(
                        ErrorFactory.TracksErrors.GenericTrack(
                            Action.TRACK,
                            errorDescription,
                        ),
                    )
                    deferred.complete(errorDescription)
                }
            }
        capturer.switchCamera(
            cameraSwitchHandler,
            deviceId,
        )

        // Suspends until one of the two handler callbacks completes the deferred. onAction has
        // already been notified by then. The device id and face change only on success, so after
        // an error the old camera stays current and a retry is not ignored.
        val error = deferred.await()
        if (error != null) {
            HMSLogger.e(
                TAG,
                "Implement onAction to be made aware of these. $error",
            )
        } else {
            // Updated only on success, so later same-device checks and format selection use the
            // camera that is actually open.
            currentCameraDeviceId = deviceId
            // The face is read from the enumerator, so switching by raw device id also keeps the
            // toggle in the one-argument switchCamera correct.
            currentCameraFace = if (enumerator.isFrontFacing(deviceId)) CameraFacing.FRONT else CameraFacing.BACK
        }
    }

    /**
     * The format is recomputed for the current device on every start, so a restart after a switch
     * uses that camera's own formats. It throws when the device reports none.
     */
    override fun start() {
        val (size, frameRateRange) = getClosestSizeAndFps()
        capturer.startCapture(size.width, size.height, frameRateRange.max)
    }

    /**
     * Only halts capture; start can resume it on the same capturer.
     */
    override fun stop() {
        capturer.stopCapture()
    }

    /** Releases the camera and its thread once the track is done with; stop only halts capture. */
    override fun dispose() {
        capturer.dispose()
        surfaceTexture.dispose()
    }

    /**
     * Returns the first device in enumerator order with the wanted face. With two front cameras,
     * the first one listed wins. The default face comes from settings.
     */
    fun getDeviceId(face: CameraFacing = settings.cameraFacing): String {
        try {
            return enumerator.deviceNames.first {
                when (face) {
                    CameraFacing.FRONT ->
                        enumerator.isFrontFacing(it)
                    CameraFacing.BACK ->
                        enumerator.isBackFacing(it)
                }
            }
        }catch (e: NoSuchElementException){
            val cameraCaptureException = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                action = Action.TRACK,
                missingDevice = "camera",
                details = "No camera device found for $face among ${enumerator.deviceNames.contentToString()}"
            )
            analyticsEventsService.queue(
                AnalyticsEventFactory.videoPublishFail(cameraCaptureException)
            ).flush()
            throw cameraCaptureException
        }catch (e: AndroidException) {
            val cameraCaptureException = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                action = Action.TRACK,
                missingDevice = "camera",
                details = e.message.toString(),
                false
            )
            analyticsEventsService.queue(
                AnalyticsEventFactory.videoPublishFail(cameraCaptureException)
            ).flush()
            throw cameraCaptureException
        }
    }

    /**
     * Collects the device's supported formats into two lists and lets WebRTC's helpers pick the
     * closest match. For sizes the closest is the one with the smallest summed width and height
     * difference: for a 640x480 request, 640x360 (difference 120) beats 1280x720 (difference 880).
     */
    private fun getClosestSizeAndFps(): Pair<Size, FramerateRange> {
        val sizes = mutableListOf<Size>()
        val fpsRanges = mutableListOf<FramerateRange>()
        enumerator.getSupportedFormats(currentCameraDeviceId).forEach {
            sizes.add(Size(it.width, it.height))
            fpsRanges.add(FramerateRange(it.framerate.min, it.framerate.max))
        }
        // Both lists are filled from the same formats, so they are empty together, namely when the
        // device reports no formats.
        if (sizes.isNotEmpty() && fpsRanges.isNotEmpty()) {
            HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Supported Sizes: $sizes")
            HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Supported FrameRate Ranges: $fpsRanges")

            val size = CameraEnumerationAndroid.getClosestSupportedSize(
                sizes,
                settings.resolution.width,
                settings.resolution.height,
            )
            val frameRateRange = CameraEnumerationAndroid.getClosestSupportedFramerateRange(fpsRanges, settings.maxFrameRate)
            HMSLogger.d(
                TAG,
                "[Device=$currentCameraDeviceId] Using Size=$size FrameRate Range=$frameRateRange",
            )
            return Pair(size, frameRateRange)
        } else {
            val cameraCaptureException = ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                action = Action.TRACK,
                missingDevice = "camera",
                details = "Camera occupied. Sizes was $sizes and fpsRanges are $fpsRanges both must be non-empty."
            )
            analyticsEventsService.queue(
                AnalyticsEventFactory.videoPublishFail(cameraCaptureException)
            ).flush()
            throw cameraCaptureException
        }
    }

    /**
     * Reports the requested resolution and frame rate from settings, not the closest format
     * actually chosen for capture.
     */
    fun getInputResolution(): Pair<Size, Int> {
        return Pair(
            Size(settings.resolution.width, settings.resolution.height),
            settings.maxFrameRate,
        )
    }

    /**
     * Passes the requested width and height from settings unchanged. settings.maxFrameRate is not
     * updated, so getInputResolution keeps reporting the earlier value.
     */
    fun changeInputFps(fps: Int) {
        capturer.changeCaptureFormat(settings.resolution.width, settings.resolution.height, fps)
    }
}
