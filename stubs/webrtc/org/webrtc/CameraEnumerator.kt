// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

interface CameraEnumerator {
    val deviceNames: Array<String>

    fun isFrontFacing(deviceName: String): Boolean

    fun isBackFacing(deviceName: String): Boolean

    fun getSupportedFormats(deviceName: String): List<CameraEnumerationAndroid.CaptureFormat>

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer
}
