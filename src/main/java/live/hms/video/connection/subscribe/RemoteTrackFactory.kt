package live.hms.video.connection.subscribe

import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.media.streams.HMSRemoteStream
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import org.webrtc.AudioTrack
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.VideoTrack

/**
 * Makes the SDK's remote tracks from the native tracks the subscribe connection receives. Tracks
 * of one native stream share one [HMSRemoteStream]. [sinkState] is handed to every remote video
 * track, which calls it when a sink is added or removed.
 */
class RemoteTrackFactory(
    private val sinkState: suspend (Boolean, HMSRemoteVideoTrack) -> Boolean
) {
    private val streams = CopyOnWriteArrayList<HMSRemoteStream>()

    fun makeTrack(nativeTrack: MediaStreamTrack, nativeStream: MediaStream, connection: HMSSubscribeConnection): HMSTrack {
        // Tracks of one native stream get the same HMSRemoteStream, so the audio and video of a
        // stream stay together. The copy-on-write list lets the lookup run without a lock.
        val stream = streams.firstOrNull { it.compareNative(nativeStream) }
            ?: HMSRemoteStream(nativeStream, connection).also { streams.add(it) }
        val track = when (nativeTrack) {
            is AudioTrack -> HMSRemoteAudioTrack(stream, nativeTrack)
            else -> HMSRemoteVideoTrack(stream, nativeTrack as VideoTrack, sinkState = sinkState)
        }
        stream.tracks.add(track)
        return track
    }

    /**
     * Forgets the streams of the connections that were closed.
     */
    fun close() {
        // Later tracks start new streams. The tracks already handed out keep their streams.
        streams.clear()
    }
}
