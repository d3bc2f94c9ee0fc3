// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/** Lists the cameras Android's CameraManager reports, with their facing. */
open class Camera2Enumerator(context: Context) : CameraEnumerator {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    override val deviceNames: Array<String>
        get() = cameraManager.cameraIdList

    override fun isFrontFacing(deviceName: String): Boolean =
        facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT

    override fun isBackFacing(deviceName: String): Boolean =
        facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK

    override fun getSupportedFormats(deviceName: String): List<CameraEnumerationAndroid.CaptureFormat> =
        CameraEnumerationAndroid.supportedFormats

    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        CameraCapturer(deviceName, eventsHandler, this)

    private fun facing(deviceName: String): Int? =
        cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING)

    /**
     * Always true here, unlike WebRTC, which gives false for legacy-level cameras.
     */
    companion object {
        /** Every Android level this SDK runs on has the camera2 API. */
        @JvmStatic
        fun isSupported(context: Context): Boolean = true
    }
}
