/*
 * Lists the simulcast quality layers. Gson writes each constant as its lowercase name, from none
 * to high.
 */
package live.hms.video.media.settings

import com.google.gson.annotations.SerializedName

enum class HMSSimulcastLayer {
    @SerializedName("none")
    NONE,

    @SerializedName("low")
    LOW,

    @SerializedName("medium")
    MEDIUM,

    @SerializedName("high")
    HIGH
}
