// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList

open class MediaSource internal constructor() {
    enum class State { LIVE, ENDED }

    private var state = State.LIVE

    fun state(): State = state

    /**
     * Only marks the source ENDED; the real source frees its native object, after which state()
     * throws.
     */
    open fun dispose() {
        state = State.ENDED
    }
}

class AudioSource internal constructor() : MediaSource()

/**
 * Frames a capturer gives to [capturerObserver] go through the video processor when one is set
 * (which hands them on through the sink it was given), else straight to the source's tracks.
 */
class VideoSource internal constructor(val isScreencast: Boolean) : MediaSource() {
    private val tracks = CopyOnWriteArrayList<VideoTrack>()

    @Volatile
    private var processor: VideoProcessor? = null

    /** Size of the last frame handed to the tracks; 0 before the first one. */
    @Volatile
    internal var frameWidth = 0
        private set

    @Volatile
    internal var frameHeight = 0
        private set

    private val tracksSink = VideoSink { frame -> deliver(frame) }

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            processor?.onCapturerStarted(success)
        }

        override fun onCapturerStopped() {
            processor?.onCapturerStopped()
        }

        override fun onFrameCaptured(frame: VideoFrame?) {
            val current = processor
            if (current != null) current.onFrameCaptured(frame) else deliver(frame)
        }
    }

    fun setVideoProcessor(newProcessor: VideoProcessor?) {
        processor?.setSink(null)
        processor = newProcessor
        newProcessor?.setSink(tracksSink)
    }

    internal fun addTrack(track: VideoTrack) {
        tracks.add(track)
    }

    internal fun removeTrack(track: VideoTrack) {
        tracks.remove(track)
    }

    private fun deliver(frame: VideoFrame?) {
        if (frame != null) {
            frameWidth = frame.buffer.width
            frameHeight = frame.buffer.height
        }
        tracks.forEach { it.onFrame(frame) }
    }
}
