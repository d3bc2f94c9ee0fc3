package live.hms.video.sdk.models

/**
 * Class [HMSHLSConfig] contains the configuration for an Start HLS API call
 * @param meetingURLVariants URL variants that will give access to this HLS streaming
 * @param hmsHlsRecordingConfig used to configure the HLS recording
 * @constructor creates the instance of [HMSHLSConfig]
 */
data class HMSHLSConfig(
    val meetingURLVariants: List<HMSHLSMeetingURLVariant>,

    val hmsHlsRecordingConfig: HMSHlsRecordingConfig? = null
)
