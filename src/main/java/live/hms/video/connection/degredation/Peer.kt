/*
 * Builds a snapshot of connection-level WebRTC counters for one peer connection from two RTCStats
 * reports: one for the transport and one for the ICE candidate pair.
 */
package live.hms.video.connection.degredation

import java.math.BigInteger

import org.webrtc.RTCStats

data class Peer(
    val bytesSent: BigInteger?,
    val packetsSent: BigInteger?,
    val bytesReceived: BigInteger?,
    val packetsReceived: BigInteger?,
    val totalRoundTripTime: Double?,
    val currentRoundTripTime: Double?,
    val availableOutgoingBitrate: Double?,
    val availableIncomingBitrate: Double?,
    val timestampUs: Double?,
) : WebrtcStats() {
    companion object {
        val LOCAL_PEER = "LOCAL_PEER"

        /**
         * Byte counts, round-trip times and available bitrates come from the candidate-pair
         * members. Packet counts and the timestamp come from the transport report. A missing key
         * yields null, but a value of any other type makes its cast throw ClassCastException.
         */
        fun from(transportInfo: RTCStats, icePairInfo: RTCStats): Peer {
            val timestamp = transportInfo.timestampUs
            val localPeer = transportInfo.members
            val remotePeer = icePairInfo.members

            return Peer(
                bytesSent = remotePeer["bytesSent"] as BigInteger?,
                bytesReceived = remotePeer["bytesReceived"] as BigInteger?,
                packetsSent = localPeer["packetsSent"] as BigInteger?,
                packetsReceived = localPeer["packetsReceived"] as BigInteger?,
                totalRoundTripTime = remotePeer["totalRoundTripTime"] as Double?,
                currentRoundTripTime = remotePeer["currentRoundTripTime"] as Double?,
                availableOutgoingBitrate = remotePeer["availableOutgoingBitrate"] as Double?,
                availableIncomingBitrate = remotePeer["availableIncomingBitrate"] as Double?,
                timestampUs = timestamp,
            )
        }
    }
}
