// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)

    fun onCapturerStopped()

    fun onFrameCaptured(frame: VideoFrame?)
}
