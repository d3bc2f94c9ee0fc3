/*
 * Holds a native WebRTC stream with its id copied at construction, a mutable track list, and
 * disposal.
 */
package live.hms.video.media.streams

import live.hms.video.media.tracks.HMSTrack
import org.webrtc.MediaStream

abstract class HMSMediaStream(protected val nativeStream: MediaStream) {
    val id: String = nativeStream.id

    val tracks = ArrayList<HMSTrack>()

    fun stop() {
        nativeStream.dispose()
    }
}
