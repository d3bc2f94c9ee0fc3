/*
 * Carries one reading of inbound video metrics as a remote stats case; every field is nullable, so
 * readers must handle absent values.
 */
package live.hms.video.connection.stats

import live.hms.video.media.settings.HMSVideoResolution

data class HMSRemoteVideoStats(
    val jitter: Double?,
    val bytesReceived: Long?,
    val bitrate: Double?,
    val packetsReceived: Long?,
    val packetsLost: Int?,
    val resolution: HMSVideoResolution?,
    val frameRate: Double?
) : HMSStats.HMSRemoteStats()
