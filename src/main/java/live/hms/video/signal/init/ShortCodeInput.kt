/*
 * Request body that sends token as the JSON field code, with an optional user id.
 */
package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

data class ShortCodeInput(
    @SerializedName("code")
    val token: String,
    @SerializedName("user_id")
    val userId:String?
)
