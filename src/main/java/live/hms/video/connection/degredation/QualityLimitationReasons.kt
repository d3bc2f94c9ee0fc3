package live.hms.video.connection.degredation

/**
 * Why the encoder of an outgoing video limits its quality, and the seconds spent limited by each
 * cause, as an outbound-rtp entry reports them (qualityLimitationDurations).
 */
data class QualityLimitationReasons(
    val qualityLimitationReason: String?,
    val bandWidth: Double?,
    val cpu: Double?,
    val none: Double?,
    val other: Double?,
)
