/*
 * Audio statistics for a remote track on the receiving side; packetsLost is an Int, while the
 * other counters are Long.
 */
package live.hms.video.connection.stats

data class HMSRemoteAudioStats(
        val jitter:Double?,
        val bytesReceived:Long?,
        val bitrate:Double?,
        val packetsReceived:Long?,
        val packetsLost: Int?
) : HMSStats.HMSRemoteStats()
