package live.hms.video.sdk.models.enums

/**
 * This enum denotes the level of the analytics events sent from server side.
 */
enum class HMSAnalyticsEventLevel{ OFF, ERROR, INFO, VERBOSE }
