/*
 * Gson-mapped token response; every field is nullable, so absent JSON keys yield null.
 */
package live.hms.video.diagnostics.models

import com.google.gson.annotations.SerializedName

data class DiagnosticTokenResponse(
    @SerializedName("token")
    val token: String?,
    @SerializedName("room_id")
    val roomId: String?,
    @SerializedName("user_id")
    val userId: String?
)
