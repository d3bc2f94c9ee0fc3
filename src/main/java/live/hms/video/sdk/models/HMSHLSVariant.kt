/*
 * Gson-mapped HLS stream variant with every field nullable, so callers must handle any absent
 * value.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class HMSHLSVariant (
    @SerializedName("url")
    val hlsStreamUrl: String?,

    @SerializedName("meeting_url")
    val meetingUrl: String?,

    @SerializedName("metadata")
    val metadata: String?,

    @SerializedName("started_at")
    val startedAt: Long?
)
