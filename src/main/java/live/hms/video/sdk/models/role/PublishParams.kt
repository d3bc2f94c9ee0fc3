package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * allowed holds the kinds a role may publish, such as "audio" and "video".
 */
data class PublishParams(
    @SerializedName("allowed")
    val allowed: List<String>
)
