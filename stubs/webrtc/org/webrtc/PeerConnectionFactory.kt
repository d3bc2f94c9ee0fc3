// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Its peer connections tell their observers everything on one signaling thread. */
class PeerConnectionFactory private constructor() {
    class Builder internal constructor() {
        /** The stand-in runs no audio processing, so the module is not kept. */
        fun setAudioProcessingFactory(audioProcessingFactory: AudioProcessingFactory?): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    private val signalingThread: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "signaling_thread").apply { isDaemon = true }
    }

    /**
     * rtcConfig is ignored and this never returns null, though the real factory can on failure.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer, signalingThread)

    fun createLocalMediaStream(label: String): MediaStream = MediaStream(label)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id, source)

    fun dispose() {
        signalingThread.shutdown()
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
