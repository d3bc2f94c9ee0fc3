package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName
import java.util.SortedMap

/**
 * Preview speed test settings: the file to download, how long to read it in milliseconds, and the
 * score for each download speed range, keyed by score.
 */
data class NetworkHealth(
    @SerializedName("url")
    val url: String,
    @SerializedName("timeout")
    val timeout: Long,
    @SerializedName("scoreMap")
    val scoreMap: SortedMap<Int, RangeLimits>,
)
