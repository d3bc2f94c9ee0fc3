package live.hms.video.connection.subscribe

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import live.hms.video.connection.HMSConnection
import live.hms.video.connection.HMSDataChannel
import live.hms.video.connection.helpers.HMSPeerConnectionObserver
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSIceCandidate
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.connection.subscribe.queuemanagement.DataChannelRequestManager
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.signal.ISignal
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/**
 * The connection the server sends media on. The server makes the offers: the caller sets each as
 * the remote description and answers it. Every remote track that arrives or leaves is raised to
 * [observer] as an HMSRemoteAudioTrack or HMSRemoteVideoTrack made by [trackFactory].
 *
 * The server also opens the API data channel on it. Replies to the requests sent through
 * [DataChannelRequestManager] are matched there; every other text message goes to
 * [ISubscribeConnectionObserver.onApiChannelMessage].
 */
class HMSSubscribeConnection(
    signal: ISignal,
    config: PeerConnection.RTCConfiguration,
    private val observer: ISubscribeConnectionObserver,
    private val trackFactory: RemoteTrackFactory
) : HMSConnection(HMSConnectionRole.SUBSCRIBE, signal) {

    companion object {
        private const val TAG = "HMSSubscribeConnection"
    }

    override val nativeConnection: PeerConnection

    /**
     * Null until the server opens a channel. Only the latest channel opened is kept.
     */
    private var apiDataChannel: HMSDataChannel? = null

    private val dataChannelRequestManager = DataChannelRequestManager()

    /** Remote tracks raised so far, by native track id. */
    private val remoteTracks = ConcurrentHashMap<String, HMSTrack>()

    private val apiChannelObserver = object : HMSDataChannel.Observer {
        override fun onMessage(value: String) {
            // Launched, so the native callback returns before the message is parsed and matched.
            HMSCoroutineScope.launch {
                val message = GsonUtils.gson.fromJson(value, JsonObject::class.java)
                // Handled by the request manager as a reply; anything else goes on as the raw
                // text.
                if (!dataChannelRequestManager.onResponse(message)) {
                    observer.onApiChannelMessage(value)
                }
            }
        }
    }

    private val nativeObserver = object : HMSPeerConnectionObserver(role) {
        override fun onIceCandidate(candidate: IceCandidate) {
            super.onIceCandidate(candidate)
            // Sent with this connection's role, so the server knows it as a subscribe candidate.
            signal.trickle(HMSTrickle(HMSIceCandidate.from(candidate), role))
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            super.onIceConnectionChange(newState)
            // The observer's suspending handler runs in a launched coroutine, not on the engine's
            // callback.
            HMSCoroutineScope.launch { observer.onIceConnectionChange(newState) }
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            super.onAddTrack(receiver, mediaStreams)
            // A receiver without a track raises nothing.
            val nativeTrack = receiver.track() ?: return
            // Only the first stream is passed to the factory.
            val track = trackFactory.makeTrack(nativeTrack, mediaStreams.first(), this@HMSSubscribeConnection)
            // Kept by native id, so onRemoveTrack raises the same HMSTrack object that was added.
            remoteTracks[nativeTrack.id()] = track
            HMSCoroutineScope.launch { observer.onTrackAdd(track) }
        }

        override fun onRemoveTrack(receiver: RtpReceiver?) {
            super.onRemoveTrack(receiver)
            // A track never raised, or already removed, raises nothing.
            val track = receiver?.track()?.let { remoteTracks.remove(it.id()) } ?: return
            HMSCoroutineScope.launch { observer.onTrackRemove(track) }
        }

        override fun onDataChannel(dataChannel: DataChannel) {
            super.onDataChannel(dataChannel)
            // Every channel the server opens is taken as the API channel and replaces any earlier
            // one.
            val channel = HMSDataChannel(dataChannel, apiChannelObserver, "role=$role")
            apiDataChannel = channel
            // The request manager is handed each new channel as well.
            HMSCoroutineScope.launch { dataChannelRequestManager.updateDataChannel(channel) }
        }
    }

    init {
        // The !! makes construction throw if the factory returns null.
        nativeConnection = HMSPeerConnectionFactory.factory.createPeerConnection(
            config, nativeObserver
        )!!
    }

    /**
     * Sends [message] on the API data channel; it is dropped while the server has not opened one.
     */
    suspend fun sendOverApiDataChannel(message: String) {
        val channel = apiDataChannel
        // Dropped with only a warning; the message is not queued or retried.
        if (channel == null) {
            HMSLogger.w(TAG, "No API data channel yet, dropping $message")
            return
        }
        channel.send(message)
    }

    override suspend fun close() {
        // The native connection is closed before the API channel.
        super.close()
        apiDataChannel?.close()
    }
}
