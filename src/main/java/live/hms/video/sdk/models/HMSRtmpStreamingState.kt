/*
 * Immutable RTMP streaming snapshot: running flag, error, start and stop times.
 */
package live.hms.video.sdk.models

import live.hms.video.error.HMSException

data class HMSRtmpStreamingState(
    val running: Boolean,
    val error: HMSException?,
    val startedAt: Long?,
    val stoppedAt: Long?
)
