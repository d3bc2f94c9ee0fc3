/*
 * Pixel width and height, which Gson writes as width_px and height_px.
 */
package live.hms.video.connection.stats.clientside.model

import com.google.gson.annotations.SerializedName

data class Size(
    @SerializedName("width_px")
    val width: Int,
    @SerializedName("height_px")
    val height: Int
)
