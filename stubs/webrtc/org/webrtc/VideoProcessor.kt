// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

/** Set on a [VideoSource]: gets the captured frames and hands its output to [setSink]'s sink. */
interface VideoProcessor : CapturerObserver {
    fun setSink(sink: VideoSink?)
}
