/*
 * Holds optional stats sampling limits that Gson reads from the named JSON keys.
 */
package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

data class PublishStats(
    @SerializedName("maxSampleWindowSize")
    val maxSampleWindowSize: Float?,
    @SerializedName("maxSamplePushInterval")
    val maxSamplePushInterval: Float?,
)
