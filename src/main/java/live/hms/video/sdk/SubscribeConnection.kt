/*
 * Mutable counters for received bytes, packets and incoming bitrates.
 */
package live.hms.video.sdk

internal data class SubscribeConnection(
     var bytesReceived: Long = 0L,
     var availableIncomingBitrates: MutableList<Double> = mutableListOf(),
     var packetsReceived: Long = 0L
)
