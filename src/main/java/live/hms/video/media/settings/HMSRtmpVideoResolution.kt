/*
 * Width and height for RTMP output, serialised by Gson under those names.
 */
package live.hms.video.media.settings

import com.google.gson.annotations.SerializedName

data class HMSRtmpVideoResolution(
    @SerializedName("width")
    val width: Int,

    @SerializedName("height")
    val height: Int
)
