package live.hms.video.sdk.models

import kotlin.jvm.JvmOverloads

/**
 * Configuration object required for joining via HMSSDK.
 */
data class HMSConfig @JvmOverloads constructor (
    /**
     * User name of the peer joining the meeting
     */
    val userName: String,
    /**
     * Authorisation token of the peer who is joining
     */
    val authtoken: String,

    /**
     *  Utility string that can be used to send data about the peer
     */
    var metadata: String = "",

    /**
     * If set to true, network quality is captured during preview.
     *
     * Default value is false.
     */
    var captureNetworkQualityInPreview: Boolean = false,

    /**
     * The environment HMSSDK will use
     * Default value is prod.
     */
    val initEndpoint: String = "https://prod-init.service.example/init",
)
