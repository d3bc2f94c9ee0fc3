// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String?)

        fun onCameraDisconnected()

        fun onCameraFreezed(errorDescription: String?)

        fun onCameraOpening(cameraName: String?)

        fun onFirstFrameAvailable()

        fun onCameraClosed()
    }

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)

        fun onCameraSwitchError(errorDescription: String)
    }

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?, cameraName: String)
}
