/*
 * Audio statistics for a local track on the sending side, with every field nullable.
 */
package live.hms.video.connection.stats

data class HMSLocalAudioStats(
        val roundTripTime:Double?,
        val bytesSent : Long?,
        val bitrate:Double?,
) : HMSStats.HMSLocalStats()
