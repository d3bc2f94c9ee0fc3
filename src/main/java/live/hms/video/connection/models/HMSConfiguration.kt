/*
 * Builds a WebRTC RTC configuration from the init config. from() walks the configured ICE servers
 * and sorts each one by the scheme prefix of its first URL. STUN and TURN entries are built
 * through IceCandidateFactory, and any other entry is skipped with a warning. The constructor
 * always sets unified-plan SDP semantics.
 */
package live.hms.video.connection.models

import live.hms.video.factories.IceCandidateFactory
import live.hms.video.signal.init.InitConfig
import live.hms.video.utils.HMSLogger
import org.webrtc.PeerConnection

internal class HMSConfiguration : PeerConnection.RTCConfiguration {
    constructor(iceServers: List<PeerConnection.IceServer>) : super(iceServers) {
        // Set on every instance, whatever the ice-server list holds.
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
    }

    override fun toString(): String {
        return super.toString()
    }

    companion object {
        private const val TAG = "HMSConfiguration"

        fun from(config: InitConfig): HMSConfiguration {
            val iceServers: MutableList<PeerConnection.IceServer> = ArrayList()
            for (server in config.rtcConfig.iceServers) {
                // Only the first URL picks the server kind: urls ["turn:a", "stun:b"] is handled
                // as TURN. An empty urls list makes [0] throw IndexOutOfBoundsException.
                if (server.urls[0].startsWith("stun:")) {
                    iceServers.add(IceCandidateFactory.makeStunServer(server.urls))
                } else if (server.urls[0].startsWith("turn:")) {
                    iceServers.add(
                        IceCandidateFactory.makeTurnServer(
                            server.urls,
                            server.username!!,
                            server.credential!!
                        )
                    )
                } else {
                    HMSLogger.w(TAG, "Unknown server received: $server")
                }
            }
            HMSLogger.d(TAG, "parsed ice-server: $iceServers")
            // If every entry had an unknown scheme, such as "turns:" (which does not match
            // "turn:"), the list is empty and require throws IllegalArgumentException.
            require(iceServers.size > 0) { "Expected at least one ice-server in config=$config" }
            return HMSConfiguration(iceServers)
        }
    }
}
