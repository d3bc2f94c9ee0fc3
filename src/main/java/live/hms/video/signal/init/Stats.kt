/*
 * Gson model of stats sampling settings, where either nullable field may be absent.
 */
package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

data class Stats(
    @SerializedName("maxSampleWindowSize")
    val maxSampleWindowSize : Float?,
    @SerializedName("maxSamplePushInterval")
    val maxSamplePushInterval : Float?,
)
