/*
 * Groups a total HMSRTCStats with separate audio and video breakdowns.
 */
package live.hms.video.connection.stats

data class HMSRTCStatsReport(
    val total: HMSRTCStats,
    val audio: HMSRTCStats,
    val video: HMSRTCStats
)
