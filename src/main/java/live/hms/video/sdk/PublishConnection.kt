/*
 * Mutable counters for one publish connection: bytes sent, packets sent and outgoing bitrate
 * samples.
 */
package live.hms.video.sdk

internal data class PublishConnection(
    var bytesSent: Long = 0,
    var availableOutgoingBitrates: MutableList<Double> = mutableListOf(),
    var packetsSent: Long = 0
)
