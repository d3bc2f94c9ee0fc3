/*
 * Connection counters for bytes, packets, available bitrate in each direction and round-trip time
 * in seconds, none of them nullable.
 */
package live.hms.video.connection.stats

data class HMSRTCStats(
    val bytesSent: Long,
    val bytesReceived: Long,
    val packetsReceived:Long,
    val packetsLost:Long,

    val availableOutgoingBitrate:Double,
    val availableIncomingBitrate:Double,

    val roundTripTimeInSeconds: Double,
)
