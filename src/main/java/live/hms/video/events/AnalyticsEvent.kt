package live.hms.video.events

import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

/**
 * One analytics event: a name, its level, whether its properties hold personal data, the
 * properties themselves and the time it was made, in milliseconds.
 */
data class AnalyticsEvent(
    val name: String,
    val level: HMSAnalyticsEventLevel,
    val includesPII: Boolean,
    val properties: HashMap<String, Any>,
    val timestamp: Long = System.currentTimeMillis()
)
