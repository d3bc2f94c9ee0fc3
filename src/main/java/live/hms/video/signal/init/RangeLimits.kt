package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

/**
 * A download speed range in kilobytes per second, low inclusive and high exclusive; a high of 0
 * leaves it open-ended.
 */
data class RangeLimits(
    @SerializedName("low")
    val low: Long,
    @SerializedName("high")
    val high: Long,
)
