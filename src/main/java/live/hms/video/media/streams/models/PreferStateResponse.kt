/*
 * Successful prefer reply; Gson reads its result field into the track info.
 */
package live.hms.video.media.streams.models

import com.google.gson.annotations.SerializedName

internal data class PreferStateResponse(
    @SerializedName("result") val info: PreferLayerResponseInfo
): HMSDataChannelResponse
