package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * The degradation params are null when the role has none.
 */
data class SubscribeParams(
    @SerializedName("subscribeDegradation")
    val subscribeDegradationParam: SubscribeDegradationParams?
)
