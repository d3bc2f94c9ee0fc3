// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
@file:Suppress("DEPRECATION")

package org.webrtc

import android.hardware.Camera

/**
 * Lists the cameras of Android's older camera API (it is made without a Context, so it can't reach
 * CameraManager); a device name is the camera's index.
 */
class Camera1Enumerator(captureToTexture: Boolean) : CameraEnumerator {
    override val deviceNames: Array<String>
        get() = Array(Camera.getNumberOfCameras()) { it.toString() }

    override fun isFrontFacing(deviceName: String): Boolean =
        info(deviceName).facing == Camera.CameraInfo.CAMERA_FACING_FRONT

    override fun isBackFacing(deviceName: String): Boolean =
        info(deviceName).facing == Camera.CameraInfo.CAMERA_FACING_BACK

    /**
     * A fixed list here; WebRTC's asks the camera for its sizes.
     */
    override fun getSupportedFormats(deviceName: String): List<CameraEnumerationAndroid.CaptureFormat> =
        CameraEnumerationAndroid.supportedFormats

    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        CameraCapturer(deviceName, eventsHandler, this)

    private fun info(deviceName: String): Camera.CameraInfo =
        Camera.CameraInfo().also { Camera.getCameraInfo(deviceName.toInt(), it) }
}
