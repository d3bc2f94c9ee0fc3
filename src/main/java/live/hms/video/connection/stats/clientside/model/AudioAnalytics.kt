package live.hms.video.connection.stats.clientside.model

import com.google.gson.annotations.SerializedName

/**
 * [AudioAnalytics] is a data class which holds the list of [BaseSample] and implements [TrackAnalytics]
 *
 * @constructor Create Audio analytics
 */
data class AudioAnalytics(
    @SerializedName("samples")
    val audioSample: List<BaseSample>,

    @SerializedName("track_id")
    override val trackId: String,

    @SerializedName("ssrc")
    override val ssrc: String,

    @SerializedName("source")
    override val source: String,

) : TrackAnalytics
