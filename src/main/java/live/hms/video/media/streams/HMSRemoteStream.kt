/*
 * Wraps a subscribed WebRTC stream and keeps the receiver's preferences for it: audio on or off,
 * plus video and frame-rate simulcast layers, all starting at true and HIGH. Each setter updates
 * one field and then sends the full current state as JSON over the subscribe connection's API data
 * channel, so every message carries all three values, not just the one that changed.
 */
package live.hms.video.media.streams

import com.google.gson.annotations.SerializedName
import live.hms.video.connection.subscribe.HMSSubscribeConnection
import live.hms.video.media.settings.HMSSimulcastLayer
import live.hms.video.utils.toJson
import org.webrtc.MediaStream

class HMSRemoteStream(nativeStream: MediaStream, private val connection: HMSSubscribeConnection) : HMSMediaStream(nativeStream){
    /**
     * The SerializedName values fix the JSON keys sent on the data channel, independent of the
     * Kotlin property names.
     */
    data class DataChannelCallData(
        @SerializedName("streamId")
        val streamId: String,
        @SerializedName("audio")
        val audio: Boolean,
        @SerializedName("video")
        val video: HMSSimulcastLayer,
        @SerializedName("framerate")
        val frameRate: HMSSimulcastLayer = HMSSimulcastLayer.HIGH
    )

    private var audio: Boolean = true
    private var video: HMSSimulcastLayer = HMSSimulcastLayer.HIGH
    private var frameRate: HMSSimulcastLayer = HMSSimulcastLayer.HIGH

    // TODO this should be in transceiver
    suspend fun setAudio(enabled: Boolean) {
        audio = enabled
        syncWithApiChannel()
    }

    suspend fun setVideo(layer: HMSSimulcastLayer) {
        video = layer
        syncWithApiChannel()
    }

    private suspend fun syncWithApiChannel() {
        // The data is built from this stream's id, so the other side can tell which stream the
        // preferences apply to.
        val data = DataChannelCallData(this.id, audio, video, frameRate)
        connection.sendOverApiDataChannel(data.toJson())
    }

    /**
     * Uses MediaStream equality on the wrapped native stream, so callers can match this wrapper
     * against a MediaStream they receive.
     */
    fun compareNative(with: MediaStream): Boolean {
        return nativeStream == with
    }
}
