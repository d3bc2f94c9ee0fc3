// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import java.util.concurrent.ExecutorService
import kotlin.random.Random

/**
 * Negotiates through [SdpText] descriptions; no media moves. State changes happen at once, and the
 * observers hear of them in order on the factory's signaling thread:
 * - setRemoteDescription raises onTrack and onAddTrack for each new track the other end sends
 *   (its msid lines), onAddStream for each new stream, and onRemoveTrack / onRemoveStream for
 *   those that are gone; a remote offer naming an x-datachannel URL while this side has no data
 *   channel raises onDataChannel with a channel labelled "ion-sfu".
 * - the first setLocalDescription gathers one host candidate on 127.0.0.1 (onIceCandidate);
 * - once both descriptions are set, ICE goes CHECKING then CONNECTED;
 * - adding or removing a track, and the first data channel, raise onRenegotiationNeeded;
 * - a remote `a=x-packet-loss:<percent>` line has the stats count that share of the packets
 *   received from then on as lost.
 */
class PeerConnection internal constructor(private val observer: Observer, private val signalingThread: ExecutorService) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, CLOSED }

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    enum class SdpSemantics { UNIFIED_PLAN }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }

            fun setPassword(password: String): Builder = apply { this.password = password }

            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        override fun toString(): String = urls.toString()

        companion object {
            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    open class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)

        fun onIceConnectionChange(newState: IceConnectionState)

        fun onConnectionChange(newState: PeerConnectionState) {}

        fun onIceConnectionReceivingChange(receiving: Boolean)

        fun onIceGatheringChange(newState: IceGatheringState)

        fun onIceCandidate(candidate: IceCandidate)

        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)

        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {}

        fun onAddStream(stream: MediaStream)

        fun onRemoveStream(stream: MediaStream)

        fun onDataChannel(dataChannel: DataChannel)

        fun onRenegotiationNeeded()

        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)

        fun onRemoveTrack(receiver: RtpReceiver?) {}

        fun onTrack(transceiver: RtpTransceiver) {}
    }

    private class RemoteTrack(val receiver: RtpReceiver, val streams: List<MediaStream>)

    private val transceiverList = ArrayList<RtpTransceiver>()
    private val dataChannels = ArrayList<DataChannel>()

    /** The mids of the m-sections, in order. */
    private val mids = ArrayList<String>()
    private var dataMid: String? = null
    private var nextMid = 0
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var version = 0
    private var remoteSendingMids = emptySet<String>()
    private var dataChannelUrl: String? = null
    /** The share of received packets the stats count as lost, in percent (`a=x-packet-loss`). */
    private var packetLoss = 0
    private val remoteTracks = LinkedHashMap<String, RemoteTrack>()
    private val remoteStreams = HashMap<String, MediaStream>()
    private var gathered = false
    private var signalingState = SignalingState.STABLE
    private var iceConnectionState = IceConnectionState.NEW
    private var iceGatheringState = IceGatheringState.NEW
    private var connectionState = PeerConnectionState.NEW

    var localDescription: SessionDescription? = null
        private set

    var remoteDescription: SessionDescription? = null
        private set

    val transceivers: List<RtpTransceiver>
        get() = synchronized(this) { transceiverList.toList() }

    val senders: List<RtpSender>
        get() = transceivers.map { it.sender }

    fun signalingState(): SignalingState = signalingState

    fun iceConnectionState(): IceConnectionState = iceConnectionState

    fun iceGatheringState(): IceGatheringState = iceGatheringState

    fun connectionState(): PeerConnectionState = connectionState

    @Synchronized
    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver {
        val sender = RtpSender(track, init.streamIds, RtpParameters(init.sendEncodings.toMutableList()))
        val transceiver = RtpTransceiver(mediaType(track.kind()), init.direction, sender, RtpReceiver(null))
        transceiverList.add(transceiver)
        post { observer.onRenegotiationNeeded() }
        return transceiver
    }

    @Synchronized
    fun removeTrack(sender: RtpSender): Boolean {
        val transceiver = transceiverList.firstOrNull { it.sender == sender } ?: return false
        sender.detachTrack()
        transceiver.direction = when (transceiver.direction) {
            RtpTransceiver.RtpTransceiverDirection.SEND_RECV -> RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> RtpTransceiver.RtpTransceiverDirection.INACTIVE
            else -> transceiver.direction
        }
        post { observer.onRenegotiationNeeded() }
        return true
    }

    @Synchronized
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel {
        val channel = DataChannel(label, dataChannels.size)
        dataChannels.add(channel)
        if (remoteDescription != null) channel.connect(dataChannelUrl)
        if (dataMid == null && dataChannels.size == 1) post { observer.onRenegotiationNeeded() }
        return channel
    }

    @Synchronized
    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        for (transceiver in transceiverList) {
            if (transceiver.mid == null) transceiver.mid = newMid()
        }
        if (dataChannels.isNotEmpty() && dataMid == null) dataMid = newMid()
        val offer = write(SessionDescription.Type.OFFER)
        post { sdpObserver.onCreateSuccess(offer) }
    }

    @Synchronized
    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            post { sdpObserver.onCreateFailure("createAnswer needs a remote offer, state is $signalingState") }
            return
        }
        val answer = write(SessionDescription.Type.ANSWER)
        post { sdpObserver.onCreateSuccess(answer) }
    }

    @Synchronized
    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        localDescription = sdp
        changeSignaling(if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        post { sdpObserver.onSetSuccess() }
        if (!gathered) {
            gathered = true
            val candidate = IceCandidate(mids.firstOrNull() ?: "0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host")
            iceGatheringState = IceGatheringState.COMPLETE
            post {
                observer.onIceGatheringChange(IceGatheringState.GATHERING)
                observer.onIceCandidate(candidate)
                observer.onIceGatheringChange(IceGatheringState.COMPLETE)
            }
        }
        connectIce()
    }

    @Synchronized
    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        remoteDescription = sdp
        val parsed = SdpText.parse(sdp.description)
        val isOffer = sdp.type == SessionDescription.Type.OFFER
        if (isOffer) {
            for (section in parsed.sections) {
                if (section.mid in mids) continue
                when (section.kind) {
                    "application" -> dataMid = section.mid
                    "audio", "video" -> transceiverList.add(receivingTransceiver(section))
                    else -> continue
                }
                mids.add(section.mid)
            }
        }
        remoteSendingMids = parsed.sections.filter { it.direction == "sendrecv" || it.direction == "sendonly" }.map { it.mid }.toSet()
        changeSignaling(if (isOffer) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
        if (parsed.packetLoss != packetLoss) {
            packetLoss = parsed.packetLoss
            transceiverList.forEach { t -> t.receiver.track()?.let { t.receiver.simulateLoss(packetLoss, counters(it, it.enabledMillis()).second) } }
        }
        updateRemoteTracks(parsed.sentTracks())
        val url = parsed.dataChannelUrl
        dataChannelUrl = url
        dataChannels.forEach { it.connect(url) }
        if (isOffer && dataChannels.isEmpty() && url != null) {
            val channel = DataChannel("ion-sfu", 0)
            dataChannels.add(channel)
            post {
                observer.onDataChannel(channel)
                channel.connect(url)
            }
        }
        post { sdpObserver.onSetSuccess() }
        connectIce()
    }

    /**
     * Ignores the candidate and always returns true, even before any remote description is set;
     * the library hands the candidate to ICE and returns false when it cannot be added.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = true

    fun getStats(callback: RTCStatsCollectorCallback) {
        val report = synchronized(this) { statsReport(transceiverList) }
        post { callback.onStatsDelivered(report) }
    }

    @Synchronized
    fun close() {
        if (signalingState == SignalingState.CLOSED) return
        changeSignaling(SignalingState.CLOSED)
        iceConnectionState = IceConnectionState.CLOSED
        connectionState = PeerConnectionState.CLOSED
        post {
            observer.onIceConnectionChange(IceConnectionState.CLOSED)
            observer.onConnectionChange(PeerConnectionState.CLOSED)
        }
        dataChannels.forEach { it.close() }
    }

    /**
     * Only closes the connection, so the object stays usable afterwards. The library's dispose
     * also frees the native peer connection, after which the object must not be touched.
     */
    fun dispose() {
        close()
    }

    private fun post(task: () -> Unit) {
        signalingThread.execute(task)
    }

    private fun changeSignaling(newState: SignalingState) {
        if (signalingState == newState) return
        signalingState = newState
        post { observer.onSignalingChange(newState) }
    }

    private fun connectIce() {
        if (localDescription == null || remoteDescription == null || iceConnectionState != IceConnectionState.NEW) return
        iceConnectionState = IceConnectionState.CONNECTED
        connectionState = PeerConnectionState.CONNECTED
        post {
            observer.onIceConnectionChange(IceConnectionState.CHECKING)
            observer.onConnectionChange(PeerConnectionState.CONNECTING)
            observer.onIceConnectionChange(IceConnectionState.CONNECTED)
            observer.onConnectionChange(PeerConnectionState.CONNECTED)
        }
    }

    private fun newMid(): String {
        var mid: String
        do {
            mid = (nextMid++).toString()
        } while (mid in mids)
        mids.add(mid)
        return mid
    }

    private fun mediaType(kind: String): MediaStreamTrack.MediaType =
        if (kind == "audio") MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO else MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO

    private fun receivingTransceiver(section: SdpText.Section): RtpTransceiver =
        RtpTransceiver(
            mediaType(section.kind),
            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
            RtpSender(null, emptyList(), RtpParameters(ArrayList())),
            RtpReceiver(null),
        ).also { it.mid = section.mid }

    private fun write(type: SessionDescription.Type): SessionDescription {
        val lines = ArrayList(SdpText.header(sessionId, ++version, mids))
        for (mid in mids) {
            if (mid == dataMid) {
                lines += SdpText.applicationSection(mid)
                continue
            }
            val transceiver = transceiverList.first { it.mid == mid }
            val track = transceiver.sender.track()
            val direction = transceiver.direction
            val sends = track != null &&
                (direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
            val receives = (direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) &&
                (type == SessionDescription.Type.OFFER || mid in remoteSendingMids)
            val msid = if (sends) "${transceiver.sender.streamIds.firstOrNull() ?: "-"} ${track!!.id()}" else null
            val kind = if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) "audio" else "video"
            lines += SdpText.mediaSection(kind, mid, SdpText.direction(sends, receives), msid)
        }
        return SessionDescription(type, lines.joinToString("\r\n", postfix = "\r\n"))
    }

    private fun updateRemoteTracks(sent: Map<String, Pair<SdpText.Section, List<String>>>) {
        for (trackId in remoteTracks.keys - sent.keys) {
            val gone = remoteTracks.remove(trackId)!!
            val track = gone.receiver.track()
            post { observer.onRemoveTrack(gone.receiver) }
            for (stream in gone.streams) {
                when (track) {
                    is AudioTrack -> stream.removeTrack(track)
                    is VideoTrack -> stream.removeTrack(track)
                }
                if (stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty()) {
                    remoteStreams.remove(stream.id)
                    post { observer.onRemoveStream(stream) }
                }
            }
            track?.dispose()
        }
        val newStreams = ArrayList<MediaStream>()
        for ((trackId, entry) in sent) {
            if (trackId in remoteTracks) continue
            val (section, streamIds) = entry
            val transceiver = transceiverList.firstOrNull { it.mid == section.mid } ?: continue
            val track = if (section.kind == "audio") AudioTrack(trackId) else VideoTrack(trackId, null)
            val receiver = RtpReceiver(track).also { it.simulateLoss(packetLoss, 0) }
            transceiver.receiver = receiver
            val streams = streamIds.map { id -> remoteStreams.getOrPut(id) { MediaStream(id).also { newStreams.add(it) } } }
            for (stream in streams) {
                when (track) {
                    is AudioTrack -> stream.addTrack(track)
                    is VideoTrack -> stream.addTrack(track)
                }
            }
            remoteTracks[trackId] = RemoteTrack(receiver, streams)
            post {
                observer.onTrack(transceiver)
                observer.onAddTrack(receiver, streams.toTypedArray())
            }
        }
        newStreams.forEach { stream -> post { observer.onAddStream(stream) } }
    }
}
