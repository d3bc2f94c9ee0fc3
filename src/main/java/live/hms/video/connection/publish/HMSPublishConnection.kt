package live.hms.video.connection.publish

import kotlinx.coroutines.launch
import live.hms.video.connection.HMSConnection
import live.hms.video.connection.HMSDataChannel
import live.hms.video.connection.helpers.HMSPeerConnectionObserver
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSIceCandidate
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.signal.ISignal
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

class HMSPublishConnection(

    signal: ISignal,
    config: PeerConnection.RTCConfiguration,
    observer: IPublishConnectionObserver

): HMSConnection(HMSConnectionRole.PUBLISH, signal) {

    companion object {
        private const val TAG = "HMSPublishConnection"
    }

    override val nativeConnection: PeerConnection



    /**
     * Data channel created from the API side so that it takes part in the
     * negotiation of this connection. Messages received on it are ignored.
     */
    private val apiDataChannel: HMSDataChannel

    /**
     * Whether the API data channel was created.
     *
     * It is used to ignore the first
     * [IPublishConnectionObserver.onRenegotiationNeeded] event, which is
     * triggered by creating the data-channel. That channel is negotiated
     * during join instead.
     */
    internal var apiChannelCreated = false

    private val nativeObserver = object : HMSPeerConnectionObserver(role) {
        override fun onIceCandidate(candidate: IceCandidate) {
            super.onIceCandidate(candidate)
            // Each local ICE candidate is sent to the signal tagged with this connection's role,
            // so the remote side can tell publish from subscribe candidates.
            signal.trickle(
                HMSTrickle(
                    HMSIceCandidate.from(candidate), role
                )
            )
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            super.onIceConnectionChange(newState)
            // Forwarded on the coroutine scope because the observer method suspends and this
            // callback cannot.
            HMSCoroutineScope.launch { observer.onIceConnectionChange(newState) }
        }

        override fun onRenegotiationNeeded() {
            super.onRenegotiationNeeded()

            // The first renegotiation event only flips the flag, because it comes from creating
            // the `ion-sfu` channel in init; every later event is forwarded. The check and the
            // write both run inside the launched coroutine, not on the callback thread.
            HMSCoroutineScope.launch {
                if (apiChannelCreated) {
                    observer.onRenegotiationNeeded()
                } else {
                    HMSLogger.d(TAG, "Ignoring onRenegotiationNeeded as data-channel with label=ion-sfu will be negotiate during join")
                    apiChannelCreated = true
                }
            }
        }
    }

    override suspend fun close() {
        super.close()

        // The data channel is closed after the base connection is closed.
        apiDataChannel.close()
    }

    init {
        // Init order matters: the native connection must exist before the data channel is created,
        // and `nativeObserver` must already be initialised, which holds because it is declared
        // above this block.
        nativeConnection = HMSPeerConnectionFactory.factory.createPeerConnection(
            config, nativeObserver
        )!!

        /* Create the `ion-sfu` data-channel on the publish connection, so that
        * the first negotiation with the SFU happens on the publish connection. */

        val dataChannel = nativeConnection.createDataChannel(
            "ion-sfu", DataChannel.Init().apply {
                protocol = "SCTP"
            }
        )

        HMSLogger.i(TAG, "Created data-channel `ion-sfu`")

        apiDataChannel = HMSDataChannel(dataChannel, object : HMSDataChannel.Observer {

            /**
             * Messages on this channel are not used.
             */
            override fun onMessage(value: String) {}

        }, "role=$role")


    }

    private fun createDataChannel(label: String) {}
}
