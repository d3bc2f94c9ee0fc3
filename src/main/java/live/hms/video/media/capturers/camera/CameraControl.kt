/*
 * Drives zoom, manual focus, tap-to-focus, torch and still capture on a running Camera2 capture
 * session. onCameraSessionUpdate must run first to supply the session, request builder, capture
 * format and image reader. Until then, isValidSession makes most public methods return defaults or
 * do nothing. Each setting is written into the one shared CaptureRequest.Builder, which is then
 * rebuilt and resent as the repeating request, so settings carry over between calls. Still
 * captures run in IO coroutines, one at a time under a mutex, and suspend until the capture
 * callback and the image dequeue finish.
 */
package live.hms.video.media.capturers.camera

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.Image
import android.media.ExifInterface
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Range

import androidx.core.math.MathUtils

import org.webrtc.Camera2Session
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.RendererCommon

import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeoutException

import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import live.hms.video.error.ErrorFactory
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.capturers.camera.utils.ImageCaptureModel
import live.hms.video.sdk.HmsTypedActionResultListener
import live.hms.video.utils.HMSUtils

/**
 * cameraHandler runs the zoom, flash and tap-to-focus updates and receives the capture callbacks;
 * when it is null, isValidSession is false and those features stay off. analyticsEventsService
 * only receives capture failures from captureImageAtMaxSupportedResolution.
 */
class CameraControl(val cameraHandler: Handler?,
    val context: Context,
    internal val analyticsEventsService: AnalyticsEventsService) {

    /**
     * These three fields and imageReader are written only by onCameraSessionUpdate. Every setter
     * mutates captureRequestBuilder in place, so its contents are the accumulated camera state.
     */
    var currentCameraSession: CameraCaptureSession? = null
    var captureRequestBuilder: CaptureRequest.Builder? = null
    var captureFormat: CameraEnumerationAndroid.CaptureFormat? = null

    /**
     * Replaces all four references at once. lastZoom and lastLensDistance are not reset, so the
     * first zoom to a value equal to lastZoom after a new session is skipped.
     */
    internal fun onCameraSessionUpdate(session: Camera2Session) {
        this.captureRequestBuilder = session.captureRequestBuilder
        this.currentCameraSession = session.camera2CaptureSession
        this.captureFormat = session.cameraCaptureFormat
        this.imageReader = session.imageReader
    }

    /**
     * imageReader is not part of this check; takePictureInternal tests it separately.
     */
    private fun isValidSession() = cameraHandler != null && captureRequestBuilder != null &&
            currentCameraSession != null && captureFormat != null

    /**
     * The device id is parsed as an Int before characteristics are fetched. A non-numeric id gives
     * null characteristics, so the max is 1 and this returns false. A camera reporting a max
     * digital zoom of 4.0 returns true.
     */
    fun isZoomSupported(): Boolean {
        if (!isValidSession()) return false
        return currentCameraSession?.device?.id
            ?.let { currentCameraIndex ->
                val characteristic = currentCameraIndex.toIntOrNull()
                    ?.let { getCameraCharacteristics(it, context) }
                getMaxZoomInternal(characteristic) > ZOOM_DEFAULT_VALUE
            } == true
    }

    /**
     * Both bounds must be strictly positive. For example, a range of (0, 10) reports no manual
     * focus support.
     */
    fun isManualFocusSupported(): Boolean {
        if (!isValidSession()) return false
        return currentCameraSession?.device?.id
            ?.let { currentCameraIndex ->
                getLensDistanceRange(context, currentCameraIndex).let {
                    it.upper > 0f && it.lower > 0f
                }
            } == true
    }

    /**
     * Returns (0, 0) when there is no valid session or no device id, which isManualFocusSupported
     * treats as unsupported.
     */
    fun getManualFocusRange(): Range<Float> {
        if (!isValidSession()) return Range<Float>(0f, 0f)
        return currentCameraSession?.device?.id
            ?.let { currentCameraIndex ->
                getLensDistanceRange(context, currentCameraIndex)
            } ?: Range<Float>(0f, 0f)
    }

    /**
     * Runs on the caller's thread rather than being posted. The requested value is clamped, so
     * with a range of (0.5, 10) an input of 12 becomes 10. Autofocus stays off in the builder
     * until tap-to-focus sets another AF mode.
     */
    fun setManualFocus(range: Float) {
        if (!isValidSession()) return
        currentCameraSession?.device?.id
            ?.let { currentCameraIndex ->

                val minMaxRange = getManualFocusRange()
                // Constrain the range within the supported range
                lastLensDistance = range.coerceIn(minMaxRange.lower, minMaxRange.upper);

                // The lens distance holds only with autofocus off.
                captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
                captureRequestBuilder?.set(
                    CaptureRequest.LENS_FOCUS_DISTANCE,
                    lastLensDistance
                )
                // Exceptions from setRepeatingRequest are swallowed here. The inner return is a
                // non-local return that exits setManualFocus.
                runCatching {
                    if (!isValidSession()) return // Handle null reference
                    currentCameraSession?.setRepeatingRequest(
                        captureRequestBuilder!!.build(),
                        object : CameraCaptureSession.CaptureCallback() {},
                        cameraHandler
                    )
                }
            }
    }

    // check for tapToFocus support
    fun isTapToFocusSupported(): Boolean {
        // Needs a non-empty list of AF modes and a nonzero count from
        // getFocusMaxMeteringRegionsSupported. A missing AF mode list returns false from the whole
        // method.
        if (!isValidSession()) return false
        return currentCameraSession?.device?.id
            ?.let { currentCameraIndex ->
                currentCameraIndex.toIntOrNull()?.let {
                    val cameraCharacteristics = getCameraCharacteristics(it, context)
                    cameraCharacteristics?.let {
                        val availableFocusModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES) ?: return false
                        // Check if auto-focus is supported
                        availableFocusModes.isNotEmpty() && getFocusMaxMeteringRegionsSupported(context, currentCameraIndex) != 0
                    }
                }
            } == true
    }

    /**
     * lastZoom is the last zoom value handed to setZoomInternal, used to skip repeats.
     * lastLensDistance is the last clamped focus distance.
     */
    private var lastZoom = 0f
    private var lastLensDistance = 0f

    /**
     * Reads SCALER_AVAILABLE_MAX_DIGITAL_ZOOM for the current device id, and falls back to 1 when
     * there is no session, a non-numeric id or no such key.
     */
    fun getMaxZoom(): Float {
        if (!isValidSession()) return ZOOM_DEFAULT_VALUE
        return currentCameraSession?.device?.id
            ?.let { currentCameraIndex ->
                val cameraCharacteristics = currentCameraIndex.toIntOrNull()
                    ?.let { getCameraCharacteristics(it, context) }
                getMaxZoomInternal(cameraCharacteristics)
            } ?: ZOOM_DEFAULT_VALUE
    }
    /**
     * 1 means the full sensor crop, with no digital zoom.
     */
    fun getMinZoom(): Float {
        return ZOOM_DEFAULT_VALUE
    }

    /**
     * The device id is captured now, and the builder change runs later on cameraHandler, alongside
     * the other posted updates.
     */
    fun setZoom(zoomValue: Float) {
        if (!isValidSession()) return
        currentCameraSession?.device?.id
            ?.let { currentCameraIndex ->
                cameraHandler?.post { setZoomInternal(zoomValue, currentCameraIndex) }
            }
    }

    /**
     * Posts a zoom of 1. If lastZoom is already 1, setZoomInternal treats this as a repeat and
     * sends nothing.
     */
    fun resetZoom() {
        if (!isValidSession()) return
        currentCameraSession?.device?.id
            ?.let { currentCameraIndex ->
                cameraHandler?.post { setZoomInternal(getMinZoom(), currentCameraIndex) }
            }
    }

    /**
     * [viewX] is with respect to the video. not aspect.
     * It can be a negative, when you touch the controls or statusbar as well
     * */
    fun setTapToFocusAt(
        viewX: Float,
        viewY: Float,
        viewWidth: Int,
        viewHeight: Int,
        scalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL
    ) {
        // Only a touch inside the view is handled. A point exactly on the right or bottom edge is
        // still accepted.
        if (!isValidSession()) return

        if (viewX < 0
            || viewX > viewWidth
            || viewY < 0
            || viewY > viewHeight) {
            return
        }

        // The metering rectangle is built in the space of the current crop region. If the builder
        // holds no crop region, the tap is ignored.
        val cropRegion = captureRequestBuilder?.get(CaptureRequest.SCALER_CROP_REGION) ?: return
        val cropWidth = cropRegion.width()
        val cropHeight = cropRegion.height()

        val rotation = computeRelativeRotation(context, currentCameraSession?.device?.id ?: "1")

        // A front camera is treated as mirrored, and the rotation sign is flipped for other
        // cameras before mapping view coordinates.
        val isMirror = currentCameraSession?.device?.id?.let { context.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) } ==
            CameraCharacteristics.LENS_FACING_FRONT // if front camera, mirror is need for calculations
        val rotationWrtCanvas = if (isMirror == true) rotation else -rotation // clockwise rotation with respect to canvas (compared to aspect)

        // A zero-size rectangle at the touch point, so only its left and top survive
        // normalization.
        val normalizationNeeded = RectF(viewX, viewY, viewX, viewY)
        // viewToNormalized also takes the capture size, mirroring, rotation and scaling type. A
        // null result abandons the tap.
        val hmsCanvas = HMSUtils.viewToNormalized(normalizationNeeded, viewWidth, viewHeight, captureFormat?.width, captureFormat?.height, isMirror, rotationWrtCanvas, scalingType) ?: return
        var normalisedLeft = hmsCanvas.left
        var normalisedTop = hmsCanvas.top

        //add 5% region
        val expandBy = 0.05f
        // clamp to 0..1
        val finalHmsCanvas = RectF().apply {
            // The touch becomes a box 0.1 wide, cut off at the frame edges. For example, a
            // normalized point (0.02, 0.5) gives left 0, right 0.07, top 0.45 and bottom 0.55.
            left = MathUtils.clamp(normalisedLeft - expandBy, 0f, 1f)
            right = MathUtils.clamp(normalisedLeft + expandBy, 0f, 1f)
            top = MathUtils.clamp(normalisedTop - expandBy, 0f, 1f)
            bottom = MathUtils.clamp(normalisedTop + expandBy, 0f, 1f)
        }

        // Maps the normalized box into the crop region's pixel space. A null result abandons the
        // tap.
        val meteringRect = HMSUtils.normalizedToCameraSensor(finalHmsCanvas, captureFormat?.width, captureFormat?.height, cropWidth, cropHeight, true) ?: return

        // A box with zero width or height becomes Rect(0, 0, 0, 0). Otherwise the float rectangle
        // is rounded to integer pixels.
        val finalRect = Rect().takeIf { meteringRect.width() != 0f && meteringRect.height() != 0f }
            ?.also { meteringRect.round(it) } ?: Rect(0, 0,0 , 0)

        // AF and AE regions, AUTO focus mode and both start triggers are set on the shared
        // builder, so they stay in every later repeating request until autoFocusCallbackResult
        // replaces them. The builder is changed and the repeating request sent on the camera
        // handler, so it does not race with the zoom, flash and focus updates there; the session
        // is checked again there because it may have been cleared after posting.
        cameraHandler?.post {
            captureRequestBuilder?.apply {
                // region, weight/priority
                set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(MeteringRectangle(finalRect, MeteringRectangle.METERING_WEIGHT_MAX)))
                set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(MeteringRectangle(finalRect, MeteringRectangle.METERING_WEIGHT_MAX)))

                // Set af mode to auto
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)

                // When an autofocus trigger is sent, the camera device will search for focus and lock
                set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
                set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            }

            if (currentCameraSession == null) {
                return@post // Handle null reference
            }

            // Exceptions from building or sending the request are swallowed, so a failed tap
            // leaves the new regions and triggers set in the builder.
            runCatching {
                currentCameraSession?.setRepeatingRequest(
                    captureRequestBuilder!!.build(),
                    object : CameraCaptureSession.CaptureCallback() {
                        // This callback fires for every frame of the repeating request until
                        // autoFocusCallbackResult replaces it.
                        override fun onCaptureCompleted(
                            session: CameraCaptureSession,
                            request: CaptureRequest,
                            result: TotalCaptureResult
                        ) {
                            super.onCaptureCompleted(session, request, result)
                            autoFocusCallbackResult(result)
                        }
                    },
                    cameraHandler
                )
            }
        }
    }

    /**
     * Runs on cameraHandler for each completed tap-to-focus frame. Any AF state other than the two
     * locked states is ignored, so it keeps waiting. Once locked, focused or not, it resets the
     * builder and resends with a callback that does nothing, so this method stops being called.
     */
    private fun autoFocusCallbackResult(result: CaptureResult) {
        val afState = result.get(CaptureResult.CONTROL_AF_STATE) ?: return
        if (afState == android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
            || afState == android.hardware.camera2.CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
        ) {
            // The precapture trigger set on tap goes back to idle, so later requests don't send it again.
            captureRequestBuilder?.apply {
                set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
                set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            }
            // The inner return exits autoFocusCallbackResult. Exceptions from setRepeatingRequest
            // are swallowed.
            runCatching {
                if (!isValidSession()) return // Handle null reference
                currentCameraSession?.setRepeatingRequest(
                    captureRequestBuilder!!.build(),
                    object : CameraCaptureSession.CaptureCallback() {},
                    cameraHandler
                )
            }
        }
    }


    /**
     * Runs on cameraHandler. A value below 1, above the device max, or equal to lastZoom sends
     * nothing. lastZoom is written before that check, so the value is recorded either way.
     */
    private fun setZoomInternal(zoomValue: Float, currentCameraIndex: String?) {
        val cameraCharacteristics = currentCameraIndex?.toIntOrNull()
            ?.let { getCameraCharacteristics(it, context) }
            ?: return
        // Zoom crops are computed from the sensor's active array. Without it, nothing is changed.
        val zoomSensorRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return

        val currentMaxZoomValue = getMaxZoomInternal(cameraCharacteristics)
        // A max within 0.001 of 1 means the device has no digital zoom.
        if (abs(currentMaxZoomValue - ZOOM_DEFAULT_VALUE) < 0.001f) return // no support in this device
        val isZoomRequired = zoomValue >= ZOOM_DEFAULT_VALUE && zoomValue <= currentMaxZoomValue && zoomValue != lastZoom
        lastZoom = zoomValue

        if (!isZoomRequired) return
        val zoomRect = cropRegionForZoom(zoomValue, zoomSensorRect)

        // The crop region stays in the builder, so tap-to-focus mapping and still captures pick up
        // the current zoom.
        captureRequestBuilder?.set(CaptureRequest.SCALER_CROP_REGION, zoomRect)
        lastZoom = zoomValue
        runCatching {
            if (!isValidSession()) return // Handle null reference
            val mPreviewRequest = captureRequestBuilder!!.build()
            currentCameraSession?.setRepeatingRequest(mPreviewRequest, object : CameraCaptureSession.CaptureCallback() {}, cameraHandler)
        }
    }

    /**
     * Shared by isZoomSupported, getMaxZoom and setZoomInternal. Null characteristics or a missing
     * key give 1.
     */
    private fun getMaxZoomInternal(cameraCharacteristics: CameraCharacteristics?): Float {
        if (cameraCharacteristics == null) return ZOOM_DEFAULT_VALUE
        return cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: ZOOM_DEFAULT_VALUE
    }

    // crop region centered on the sensor, scaled down by the zoom ratio
    private fun cropRegionForZoom(ratio: Float, zoomSensorRect: Rect): Rect {
        val xCenter = zoomSensorRect.width() / 2
        val yCenter = zoomSensorRect.height() / 2
        val xDelta = (0.5f * zoomSensorRect.width() / ratio).toInt()
        val yDelta = (0.5f * zoomSensorRect.height() / ratio).toInt()
        return Rect(xCenter - xDelta, yCenter - yDelta, xCenter + xDelta, yCenter + yDelta)
    }

    // imageReader
    private val IMAGE_BUFFER_SIZE: Int = 1

    /** Thread for the [imageReader] callbacks */
    private val imageReaderThread: HandlerThread by lazy { createImageReaderThread() }

    /** [Handler] running on [imageReaderThread] */
    private val imageReaderHandler by lazy { Handler(imageReaderThread.looper) }

    /** Timeout for dequeuing the captured image */
    private val IMAGE_CAPTURE_TIMEOUT_MILLIS: Long = 5000
    /**
     * Assigned by onCameraSessionUpdate. takePictureInternal installs its own listener on it for
     * each capture.
     */
    var imageReader: ImageReader? = null

    /**
     * Held by both capture entry points, so only one still capture drains, listens on and reads
     * the reader at a time.
     */
    private val cameraCaptureMutex = Mutex(false)

    /**
     * A thrown capture error goes to onError, and the coroutine ends. On success the model is
     * closed by use after onSuccess returns, so the listener must not keep it.
     */
    fun captureImageAtMaxResolution(
        onImageCapture: HmsTypedActionResultListener<ImageCaptureModel>,
    ) {
        // A fresh scope per call, so the capture is not cancelled by any caller lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            cameraCaptureMutex.withLock {
                val imageCaptureResult = runCatching { takePictureInternal() }
                val data = imageCaptureResult.getOrNull()
                if (imageCaptureResult.isFailure) {
                    imageCaptureResult.exceptionOrNull()?.let {
                        onImageCapture.onError(ErrorFactory.ImageCaptureException(it))
                        return@launch
                    }
                }

                // The fallback onError covers a null model without an exception.
                data?.use {
                    onImageCapture.onSuccess(it)
                } ?: onImageCapture.onError(ErrorFactory.ImageCaptureException(imageCaptureResult.exceptionOrNull()))
            }
        }
    }

    /**
     * Callers should take care of deleting [savePath]
     * */
    fun captureImageAtMaxSupportedResolution(savePath: File, callback: (success: Boolean) -> Unit) {
        // saveResult writes the image to savePath. The EXIF orientation is added only when the
        // extension is exactly "jpg" or "jpeg", because the match is case-sensitive.
        CoroutineScope(Dispatchers.IO).launch {
            cameraCaptureMutex.withLock {
                val imageCaptureResult = runCatching {
                    takePictureInternal().use { imageCaptureModel ->
                        saveResult(context , imageCaptureModel, savePath)
                        if (savePath.extension == "jpg" || savePath.extension == "jpeg") {
                            val exif = ExifInterface(savePath.absolutePath)
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "${imageCaptureModel.orientation}")
                            exif.saveAttributes()
                        }
                    }
                }

                // Failures are queued and flushed to analytics, and any error thrown while
                // reporting is swallowed.
                if (imageCaptureResult.isFailure) {
                    imageCaptureResult.exceptionOrNull()?.let {
                        runCatching {
                            analyticsEventsService.queue(AnalyticsEventFactory.cameraCapturingException(it)).flush()
                        }
                    }
                }

                // Called on an IO thread, with true only when capture, save and EXIF all
                // succeeded.
                callback(imageCaptureResult.isSuccess)
            }
        }
    }

    /**
     * Resumes with an exception when the reader or session is missing or the capture fails;
     * otherwise completes from the capture callback.
     */
    private suspend fun takePictureInternal(): ImageCaptureModel = suspendCoroutine { cont ->

        if (imageReader == null || !isValidSession()) {
            // Fails at once when there is no reader or no valid session, so callers get an
            // exception instead of waiting.
            cont.resumeWithException(NullPointerException("imageReader null, should be initlaised"))
            return@suspendCoroutine
        }

        // First, clear the buffer of OLD images to ensure we take the current one; each is closed
        // to give its slot back to the reader
        while (imageReader!!.acquireNextImage()?.apply { close() } != null) { }

        // Start a new image queue
        val imageQueue = ArrayBlockingQueue<Image>(IMAGE_BUFFER_SIZE)
        // Replaces any earlier listener on the reader. Each new image is acquired on
        // imageReaderThread and put in this capture's queue.
        imageReader!!.setOnImageAvailableListener({ reader ->
            val image = reader.acquireNextImage()
            imageQueue.add(image)
        }, imageReaderHandler)

        // A still-capture request built from scratch and aimed only at the image reader surface.
        // It does not inherit the repeating builder's settings.
        val captureRequest = currentCameraSession?.device?.createCaptureRequest(
            CameraDevice.TEMPLATE_STILL_CAPTURE)?.apply { addTarget(imageReader!!.surface) }

        if (captureRequest == null) {
            cont.resumeWithException(NullPointerException("current camera session not found"))
            return@suspendCoroutine
        }

        // Only the crop region is copied from the repeating builder, so the still matches the
        // current zoom.
        captureRequestBuilder?.get(CaptureRequest.SCALER_CROP_REGION)?.apply {
            captureRequest?.set(CaptureRequest.SCALER_CROP_REGION, this)
        }

        // A single capture sent alongside the repeating preview request, with its callbacks on
        // cameraHandler.
        currentCameraSession?.capture(
            captureRequest!!.build(),
            object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {
                    super.onCaptureCompleted(session, request, result)

                    // The sensor timestamp, the queue, the timeout runnable and the continuation
                    // all go to onImageDequeued.
                    val resultTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP)
                    val exc = TimeoutException("Image dequeuing took too long")
                    val timeoutRunnable = Runnable { cont.resumeWithException(exc) }

                    // After 5000 ms on imageReaderHandler, this runnable resumes the continuation
                    // with a TimeoutException.
                    imageReaderHandler.postDelayed(timeoutRunnable, IMAGE_CAPTURE_TIMEOUT_MILLIS)
                    // Launched in the suspended coroutine's own context, so it shares that
                    // coroutine's dispatcher and Job.
                    CoroutineScope(cont.context).launch {
                        onImageDequeued(imageQueue, resultTimestamp, timeoutRunnable, cont,result)
                    }
                }

                override fun onCaptureFailed(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    failure: CaptureFailure
                ) {
                    super.onCaptureFailed(session, request, failure)
                    // The failure reason code is included in the exception message.
                    cont.resumeWithException(IllegalStateException("Image capture failed, reason ${failure.reason}"))
                }
            }, cameraHandler
        )
    }


    /**
     * Checks only the device id, not isValidSession, so it can answer before a builder or handler
     * exists.
     */
    fun isFlashSupported(): Boolean {
        currentCameraSession?.device?.id?.let {
            return (isFlashAvailable(context, it))
        } ?: kotlin.run {
            return false
        }
    }

    /**
     * True only when the builder's FLASH_MODE is TORCH. An unset mode reads as false.
     */
    fun isFlashEnabled(): Boolean {
        return captureRequestBuilder?.get<Int?>(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH
    }

    /**
     * The mode is chosen on the caller's thread. The builder change and the resend happen on
     * cameraHandler, with exceptions swallowed.
     */
    fun setFlash(enable: Boolean) {
        if (!isValidSession()) return
        val cameraFlash = when (enable) {
            true -> CaptureRequest.FLASH_MODE_TORCH
            false -> CaptureRequest.FLASH_MODE_OFF
        }

        cameraHandler?.post {
            runCatching {
                captureRequestBuilder?.set(CaptureRequest.FLASH_MODE, cameraFlash)
                currentCameraSession?.setRepeatingRequest(
                    captureRequestBuilder!!.build(),
                    object : CameraCaptureSession.CaptureCallback() {},
                    cameraHandler
                )
            }
        }
    }

    /**
     * The 1x ratio used as the minimum zoom and as the fallback maximum when zoom is unsupported.
     */
    private val ZOOM_DEFAULT_VALUE = 1f
}
