/*
 * Gson-mapped reply to creating a whiteboard; absent JSON keys leave its nullable fields null.
 */
package live.hms.video.whiteboard.network

import com.google.gson.annotations.SerializedName

data class HMSCreateWhiteBoardResponse(
    @SerializedName(value="id")
    val id: String?,
    @SerializedName(value="owner")
    val owner: String?,
)
