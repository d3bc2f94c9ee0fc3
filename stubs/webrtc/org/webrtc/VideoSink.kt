// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

fun interface VideoSink {
    fun onFrame(frame: VideoFrame?)
}
