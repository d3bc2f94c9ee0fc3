// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A track keeps its id, kind and enabled flag. It also counts how long it has been enabled, which
 * the stand-in's stats turn into byte and packet counters.
 */
open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    enum class State { LIVE, ENDED }

    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private var enabled = true
    private var state = State.LIVE
    private var enabledMillis = 0L
    private var enabledSince = System.currentTimeMillis()

    fun id(): String = id

    fun kind(): String = kind

    fun enabled(): Boolean = enabled

    fun state(): State = state

    @Synchronized
    fun setEnabled(enable: Boolean): Boolean {
        val now = System.currentTimeMillis()
        if (enabled) enabledMillis += now - enabledSince
        enabledSince = now
        enabled = enable
        return true
    }

    /**
     * Only marks the track ENDED; the real track frees its native object, after which its methods
     * throw.
     */
    open fun dispose() {
        state = State.ENDED
    }

    /** Milliseconds this track has spent enabled since it was made. */
    @Synchronized
    internal fun enabledMillis(): Long =
        enabledMillis + if (enabled) System.currentTimeMillis() - enabledSince else 0L

    override fun toString(): String = "$kind:$id"
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio") {
    var volume = 1.0
        private set

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

/** Hands each frame from its source to every sink added. A remote video track has no source. */
class VideoTrack internal constructor(id: String, internal val source: VideoSource?) : MediaStreamTrack(id, "video") {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    init {
        source?.addTrack(this)
    }

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    internal fun onFrame(frame: VideoFrame?) {
        sinks.forEach { it.onFrame(frame) }
    }

    override fun dispose() {
        source?.removeTrack(this)
        super.dispose()
    }
}
