/*
 * Statistics for a local video track: round-trip time, bytes sent, bitrate, resolution and frame
 * rate, all nullable.
 */
package live.hms.video.connection.stats

import live.hms.video.media.settings.HMSVideoResolution

data class HMSLocalVideoStats(
        val roundTripTime: Double?,
        val bytesSent:Long?,
        val bitrate : Double?,
        val resolution: HMSVideoResolution?,
        val frameRate: Double?
) : HMSStats.HMSLocalStats()
