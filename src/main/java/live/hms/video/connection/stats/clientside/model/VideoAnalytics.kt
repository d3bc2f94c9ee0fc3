/*
 * Per-track video analytics entry that Gson serializes: an optional rid, a samples list typed only
 * as BaseSample, and the TrackAnalytics identifiers.
 */
package live.hms.video.connection.stats.clientside.model

import com.google.gson.annotations.SerializedName

data class VideoAnalytics(
    @SerializedName("rid")
    val rid:String?,
    @SerializedName("samples")
    val videoSamples: List<BaseSample>,
    @SerializedName("track_id")
    override val trackId: String,
    @SerializedName("ssrc")
    override val ssrc: String,
    @SerializedName("source")
    override val source: String
) : TrackAnalytics {
}
