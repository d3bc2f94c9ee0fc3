/*
 * Request params, serialized with Gson, telling whether a track's audio is subscribed.
 */
package live.hms.video.media.streams.models

import com.google.gson.annotations.SerializedName

internal data class PreferLayerAudio(
    @SerializedName("track_id") val trackId: String,
    @SerializedName("subscribed") val isSubscribed: Boolean
) : HMSDataChannelRequestParams
