/*
 * Turns cumulative per-track byte counters into kilobits per second. Each call compares a Track
 * sample with the last one stored for its track identifier, then overwrites it, so samples for one
 * track must arrive in order.
 */
package live.hms.video.connection.stats

import java.math.BigInteger
import live.hms.video.connection.degredation.Track

private const val kHMSBitsPerKilobit = 1000f
private const val kHMSBitsPerByte = 8f
private const val U_SEC_PER_SEC = 1000000

class BitrateCalculator {
    /**
     * Remote timestamp and byte count of the previous sample per track identifier; entries are
     * only added or replaced, never removed.
     */
    private val prevTrackStatsReceivedTime = HashMap<String, Pair<Double?, BigInteger?>>()
    fun getBitrateFromTrackUpdatePrev(stat: Track): Double {
        var bitrate = 0.0
        // Without an identifier or timestamp the result stays 0.0 and nothing is stored.
        if (stat.trackIdentifier != null && stat.remoteTimestamp != null) {
            val prevInfo = prevTrackStatsReceivedTime[stat.trackIdentifier]
            val prevTime = prevInfo?.first
            val prevBytesReceived = prevInfo?.second
            val currentTime = stat.remoteTimestamp
            val curBytesReceived = stat.bytesTransported

            if (prevBytesReceived != null && prevTime != null &&
                curBytesReceived != null && currentTime != null) {
                // Timestamps are treated as microseconds: 125000 more bytes over 1000000 gives
                // timeDelta 1.0 and 0.008 × 125000 = 1000 kbps.
                val timeDelta: Double = (currentTime - prevTime) / U_SEC_PER_SEC
                // kilobits per second since the previous sample
                bitrate = (kHMSBitsPerByte / kHMSBitsPerKilobit) * (
                                curBytesReceived.toFloat() -
                                        prevBytesReceived.toFloat()
                                ) / timeDelta
            } else {
                // -1 marks no usable earlier sample, as on a track's first call.
                bitrate = -1.0
            }
            stat.trackIdentifier?.let {
                prevTrackStatsReceivedTime[it] = Pair(currentTime, curBytesReceived)
            }
        }
        return bitrate
    }
}
