/*
 * Immutable server recording snapshot: running flag, error and start time, with no stop time.
 */
package live.hms.video.sdk.models

import live.hms.video.error.HMSException

data class HMSServerRecordingState(
    val running: Boolean,
    val error: HMSException?,
    val startedAt: Long?
)
