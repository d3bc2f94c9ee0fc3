/*
 * Gson model of a token reply, where the token and the expiry string may be null.
 */
package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

data class TokenResult(
        @SerializedName("token")
        val token:String?,
        @SerializedName("expiresAt")
        val expiresAt:String?,
)
