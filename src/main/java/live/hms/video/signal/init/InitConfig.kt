/*
 * Holds the init response: the signalling endpoint, log level and policy strings, the ICE server
 * set, and a server configuration that may be null.
 */
package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

internal data class InitConfig(

    @SerializedName("endpoint")
    val endpoint: String,

    @SerializedName("log_level")
    val logLevel: String = "",

    @SerializedName("policy")
    val policy: String = "",

    @SerializedName("rtcConfiguration")
    val rtcConfig: RtcConfiguration,

    @SerializedName("config")
    val serverConfiguration: ServerConfiguration?,

)
