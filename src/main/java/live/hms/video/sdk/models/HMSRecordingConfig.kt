/*
 * Bundles a meeting URL, RTMP target URLs, a record flag and an optional resolution that defaults
 * to null.
 */
package live.hms.video.sdk.models

import live.hms.video.media.settings.HMSRtmpVideoResolution

data class HMSRecordingConfig(
    val meetingUrl: String,
    val rtmpUrls: List<String>,
    val record: Boolean,
    val resolution: HMSRtmpVideoResolution? = null
)
