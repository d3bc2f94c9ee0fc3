/*
 * Result body of a prefer reply, naming the track it concerns.
 */
package live.hms.video.media.streams.models

import com.google.gson.annotations.SerializedName

internal data class PreferLayerResponseInfo(
    @SerializedName("track_id") val trackId: String
)
