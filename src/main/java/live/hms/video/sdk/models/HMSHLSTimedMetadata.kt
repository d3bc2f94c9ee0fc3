package live.hms.video.sdk.models

/**
 * Custom metadata placed in an HLS stream for a set duration.
 */
data class HMSHLSTimedMetadata(
    /**
     * This is the payload your custom metadata contains
     */
    val payload: String,

    /**
     * how long the event endures in your HLS Stream
     */
    val duration: Long
)
