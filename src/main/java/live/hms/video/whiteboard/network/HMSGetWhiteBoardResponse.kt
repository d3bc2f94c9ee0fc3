/*
 * Gson-mapped reply to fetching a whiteboard, carrying its id, address, access token, owner and
 * permission strings.
 */
package live.hms.video.whiteboard.network

import com.google.gson.annotations.SerializedName

data class HMSGetWhiteBoardResponse(
    @SerializedName(value="id")
    val id: String?,
    @SerializedName(value="addr")
    val addr: String?,
    @SerializedName(value="token")
    val token: String?,
    @SerializedName(value="owner")
    val owner: String?,
    @SerializedName(value="permissions")
    val permissions: List<String>?
)
