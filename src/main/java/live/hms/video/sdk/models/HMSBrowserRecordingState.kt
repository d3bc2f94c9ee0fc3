/*
 * Immutable value that pairs a running flag with an optional HMSException and nullable startedAt
 * and stoppedAt Longs.
 */
package live.hms.video.sdk.models

import live.hms.video.error.HMSException

data class HMSBrowserRecordingState(
    val running: Boolean,
    val error: HMSException?,
    val startedAt: Long?,
    val stoppedAt: Long?,
)
