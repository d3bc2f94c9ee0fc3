package live.hms.video.media.streams.models

import com.google.gson.annotations.SerializedName

/**
 * Request params selecting the maximum spatial layer for a track.
 */
internal data class PreferLayer(
    @SerializedName("track_id") val trackId: String,
    @SerializedName("max_spatial_layer") val layer: String,
) : HMSDataChannelRequestParams
