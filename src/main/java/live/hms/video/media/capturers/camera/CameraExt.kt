package live.hms.video.media.capturers.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ExifInterface
import android.os.Build
import android.util.Range
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import live.hms.video.media.capturers.camera.utils.ImageCaptureModel
import live.hms.video.utils.HMSUtils

fun Context.isFlashAvailable(cameraId:String ): Boolean {
   return getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
}

/**
 * A result of 0 means the camera takes no metering regions.
 */
fun Context.getWhiteBalanceMeteringRegionsSupported(cameraId: String): Int {
    return getCameraCharacteristics(cameraId).get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) ?: 0
}

fun Context.getExposureMaxMeteringRegionsSupported(cameraId: String): Int {
    return getCameraCharacteristics(cameraId).get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) ?: 0
}

/**
 * Ranges anywhere from minimum zoom (1f) to max zoom (either [CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE] or
 * [CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM]).
 */
fun Context.getZoomRatioRange(cameraId: String) : Range<Float> {
    // CONTROL_ZOOM_RATIO_RANGE exists from API 30. Older devices only report a maximum digital
    // zoom, so the lower bound is fixed at 1. A missing key gives 1..1, meaning no zoom.
    return if (Build.VERSION.SDK_INT >= 30) {
        getCameraCharacteristics(cameraId).get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) ?: Range(1f, 1f)
    } else {
        getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?.run {
            Range(1f, this)
        } ?: Range(1f, 1f)
    }
}

fun Context.getFocusMaxMeteringRegionsSupported(cameraId: String): Int {
    return getCameraCharacteristics(cameraId).get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0
}

/**
 * Compute sensor relative rotation
 *
 * @param cameraId - The id of the camera.
 *
 * @return The relative sensor rotation
 */
fun Context.computeRelativeRotation(cameraId: String): Int {
    val cameraCharacteristics = getCameraCharacteristics(cameraId)

    // Get the number of degrees the sensor is positioned relative to the natural
    // device orientation.
    val sensorOrientation =
        cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

    // Get the device's current rotation
    // relative to its natural orientation
    val invertDeviceOrientationReadings = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)?.let {
        it == CameraCharacteristics.LENS_FACING_FRONT
    } ?: false

    // Front-facing sensors turn the opposite way to the device, so the reading is inverted. For
    // example, sensor 270, front camera, device at 90: (270 + (360 - 90)) % 360 = 180. A reading
    // of 0 gives 360, which the final % 360 folds back to 0.
    val deviceOrientationDegrees = if (invertDeviceOrientationReadings) {
        360 - HMSUtils.getOrientation(this)
    } else {
        HMSUtils.getOrientation(this)
    }

    // Calculate desired JPEG orientation relative to camera orientation.
    return (sensorOrientation + deviceOrientationDegrees) % 360
}


/**
 * Utility function to connect to the [CameraManager]
 * and to return the [CameraCharacteristics] for the
 * given [cameraId].
 *
 * @param cameraId - Unique camera identifier
 */
fun Context.getCameraCharacteristics(cameraId: String) : CameraCharacteristics {
    return (getSystemService(Context.CAMERA_SERVICE) as CameraManager).run {
        getCameraCharacteristics(cameraId)
    }
}

suspend fun Context.saveResult(result: ImageCaptureModel, filePathToSave: File) : Unit = suspendCoroutine { cont ->
    when (result.format) {
        ImageFormat.JPEG, ImageFormat.DEPTH_JPEG -> {
            val buffer = result.image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining()).also(buffer::get)
            var output: FileOutputStream? = null
            // The continuation is resumed exactly once: with Unit on success or with the
            // IOException on a failed write.
            try {
                output = FileOutputStream(filePathToSave).apply { write(bytes) }
                cont.resume(Unit)
            }catch (e: IOException) {
                cont.resumeWithException(e)
            }finally {
                result.close()
                runCatching { output?.close() }
            }
        }
        else -> cont.resumeWithException(RuntimeException("Unknown image format: ${result.image.format}"))
    }
}

/**
 * The receiver is an index into cameraIdList, not a camera id. An index at or past the end gives
 * null, and so does a negative index or any CameraManager error, through the catch below.
 */
fun Int.getCameraCharacteristics(context: Context) : CameraCharacteristics? {
    val cameraManager = (context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
    return try {
        val cameraIds = cameraManager.cameraIdList
        if (this < cameraIds.size) {
            cameraManager.getCameraCharacteristics(cameraIds[this])
        } else {
            null
        }
    } catch (ex: Exception) {
        null
    }
}

fun Context.getLensDistanceRange(cameraId: String): Range<Float> {
    // A minimum focus distance of 0, or a missing key, gives 0..0, which marks a fixed-focus lens.
    return Range(0f, getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f)
}

/**
 * Utility function to convert degree orientation to camera's
 * EXIF orientation
 *
 * @see HMSUtils.getOrientation
 *
 * @param mirrored - If the camera is front facing
 *
 * @return The camera's EXIF orientation
 */
fun Int.computeExifOrientation(mirrored: Boolean) = when {
    // Only 0, 90, 180 and 270 are mapped. Any other value gives ORIENTATION_UNDEFINED.
    this == 0 && !mirrored -> ExifInterface.ORIENTATION_NORMAL
    this == 0 && mirrored -> ExifInterface.ORIENTATION_FLIP_HORIZONTAL
    this == 180 && !mirrored -> ExifInterface.ORIENTATION_ROTATE_180
    this == 180 && mirrored -> ExifInterface.ORIENTATION_FLIP_VERTICAL
    this == 270 && mirrored -> ExifInterface.ORIENTATION_TRANSVERSE
    this == 90 && !mirrored -> ExifInterface.ORIENTATION_ROTATE_90
    this == 90 && mirrored -> ExifInterface.ORIENTATION_TRANSPOSE
    this == 270 && !mirrored -> ExifInterface.ORIENTATION_ROTATE_270
    this == 270 && !mirrored -> ExifInterface.ORIENTATION_TRANSVERSE
    else -> ExifInterface.ORIENTATION_UNDEFINED
}
