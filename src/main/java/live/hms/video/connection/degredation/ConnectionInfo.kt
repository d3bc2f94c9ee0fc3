package live.hms.video.connection.degredation

import java.math.BigInteger

import org.webrtc.RTCStats

/**
 * Closed hierarchy of per-direction transport stats; the private constructor means only the nested
 * classes here can extend it.
 */
sealed class ConnectionInfo private constructor() : WebrtcStats() {


    /**
     * Originally obtained from [RTCStats.members]
     *
     * - bytesSent - The total number of bytes sent for this SSRC.
     * - packetsSent  - Total number of RTP packets sent.
     * - availableOutgoingBitrate  - Target bitrate for the activeCandidatePair in bits per second. Based on the estimated available bandwidth at the transport layer; therefore, the value affects all the media flowing across the same transport.
     * - currentRoundTripTime - latest time in seconds elapsed between a RTP packet and its corresponding RTCP packet.
     * - totalRoundTripTime - Total time spent between a RTP packet and its corresponding RTCP packet. Divide by [packetsSent] to get the average round trip time.
     */
    data class PublishConnection(
        var bytesSent: BigInteger?,
        var availableOutgoingBitrate: Double?,
        var totalRoundTripTime: Double?,
        var currentRoundTripTime: Double?,
        var packetsSent: BigInteger?,
    ) : ConnectionInfo() {
        companion object {
            /**
             * Tag for publish stats; it uses an underscore while the subscribe tag uses a hyphen,
             * so match each value exactly.
             */
            val PUBLISH_CONNECTION = "PUBLISH_CONNECTION"
            /**
             * Each key absent from the stats map becomes null rather than failing, but a present
             * value of another type makes the cast throw ClassCastException.
             */
            fun from(publishInfo: RTCStats): PublishConnection = publishInfo.members.let { members ->
                PublishConnection(
                    members["bytesSent"] as BigInteger?,
                    availableOutgoingBitrate = members["availableOutgoingBitrate"] as Double?,
                    totalRoundTripTime = members["totalRoundTripTime"] as Double?,
                    currentRoundTripTime = members["currentRoundTripTime"] as Double?,
                    packetsSent = members["packetsSent"] as BigInteger?,
                )
            }
        }

    }

    /**
     * Receive-side counterpart of PublishConnection; totalRoundTripTime divided by packetsReceived
     * gives the average round trip time.
     */
    data class SubscribeConnection(
        var bytesReceived: BigInteger?,
        var availableIncomingBitrate: Double?,
        var totalRoundTripTime: Double?,
        var currentRoundTripTime: Double?,
        var packetsReceived: BigInteger?,
    ) : ConnectionInfo() {
        companion object {
            val SUBSCRIBE_CONNECTION = "SUBSCRIBE-CONNECTION"

            /**
             * Mirrors the publish mapping with the receive-side keys; round-trip times come from
             * the same key names on both sides.
             */
            fun from(subscribeInfo: RTCStats): SubscribeConnection =
                subscribeInfo.members.let { members ->
                    SubscribeConnection(
                        bytesReceived = members["bytesReceived"] as BigInteger?,
                        availableIncomingBitrate = members["availableIncomingBitrate"] as Double?,
                        totalRoundTripTime = members["totalRoundTripTime"] as Double?,
                        currentRoundTripTime = members["currentRoundTripTime"] as Double?,
                        packetsReceived = members["packetsReceived"] as BigInteger?,
                    )
                }
        }

    }
}
