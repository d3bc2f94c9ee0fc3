// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import android.content.Context

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context?, capturerObserver: CapturerObserver?)

    fun startCapture(width: Int, height: Int, framerate: Int)

    fun stopCapture()

    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)

    fun dispose()
}
