/*
 * Recording kinds, serialized by Gson as "sfu" and "Browser".
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

enum class RecordingType{
    @SerializedName("sfu")
    SFU,
    @SerializedName("Browser")
    BROWSER
}
