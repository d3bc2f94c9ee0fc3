/*
 * Logs each peer-connection callback it overrides, with the connection role in every message, and
 * takes no other action, so subclasses can override just the events they handle. Stream, track and
 * data-channel events are logged at info level, and signaling, ICE and renegotiation events at
 * debug level. onTrack also runs the interface's own default before it logs.
 */
package live.hms.video.connection.helpers

import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

/**
 * The class is open so that subclasses can add handling to chosen callbacks. The role passed to
 * the constructor is printed in every message, which keeps the logs of a publish connection apart
 * from those of a subscribe connection.
 */
internal open class HMSPeerConnectionObserver(
    private val role: HMSConnectionRole,
): PeerConnection.Observer {

    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        HMSLogger.d(TAG, "[role=$role] onSignalingChange: newState=$newState")
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        HMSLogger.d(TAG, "[role=$role] onIceConnectionChange: newState=$newState")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        HMSLogger.d(TAG, "[role=$role] onIceConnectionReceivingChange: receiving=$receiving")
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        HMSLogger.d(TAG, "[role=$role] onIceGatheringChange: newState=$newState")
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        HMSLogger.d(TAG, "[role=$role] onIceCandidate: candidate=$candidate")
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {
        HMSLogger.d(TAG, "[role=$role] onIceCandidatesRemoved: candidates=$candidates")
    }

    override fun onAddStream(stream: MediaStream) {
        HMSLogger.i(TAG, "[role=$role] onAddStream: streamId=${stream.id}")
    }

    override fun onRemoveStream(stream: MediaStream) {
        HMSLogger.i(TAG, "[role=$role] onRemoveStream")
    }

    override fun onRemoveTrack(receiver: RtpReceiver?) {
        HMSLogger.i(TAG, "[role=$role] onRemoveTrack")
    }

    override fun onDataChannel(dataChannel: DataChannel) {
        HMSLogger.i(TAG, "[role=$role] onDataChannel: id=${dataChannel.id()} label=${dataChannel.label()}")
    }

    override fun onRenegotiationNeeded() {
        HMSLogger.d(TAG, "[role=$role] onRenegotiationNeeded")
    }

    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        // Maps each stream to its id, so the log shows a list of ids rather than the stream
        // objects.
        HMSLogger.i(TAG, "[role=$role] onAddTrack: receiverId=${receiver.id()} streams=${mediaStreams.map { it.id }}")
    }

    override fun onTrack(transceiver: RtpTransceiver) {
        // Runs the default onTrack declared on PeerConnection.Observer before logging the
        // transceiver's mid.
        super.onTrack(transceiver)
        HMSLogger.i(TAG, "[role=$role] onTrack: transceiverId=${transceiver.mid}")
    }

    companion object {
        private const val TAG = "HMSPeerConnectionObserver"
    }
}
