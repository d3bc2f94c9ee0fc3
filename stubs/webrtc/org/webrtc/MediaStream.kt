// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

class MediaStream internal constructor(val id: String) {
    val audioTracks: MutableList<AudioTrack> = ArrayList()
    val videoTracks: MutableList<VideoTrack> = ArrayList()

    fun addTrack(track: AudioTrack): Boolean = audioTracks.add(track)

    fun addTrack(track: VideoTrack): Boolean = videoTracks.add(track)

    fun removeTrack(track: AudioTrack): Boolean = audioTracks.remove(track)

    fun removeTrack(track: VideoTrack): Boolean = videoTracks.remove(track)

    fun dispose() {
        audioTracks.forEach { it.dispose() }
        videoTracks.forEach { it.dispose() }
        audioTracks.clear()
        videoTracks.clear()
    }

    /**
     * Lists each track, where WebRTC's MediaStream prints only its id and track counts.
     */
    override fun toString(): String = "MediaStream(id=$id, audio=$audioTracks, video=$videoTracks)"
}
