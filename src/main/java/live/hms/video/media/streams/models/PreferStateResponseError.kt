/*
 * Error prefer reply; every field is nullable, so Gson leaves missing ones null.
 */
package live.hms.video.media.streams.models

import com.google.gson.annotations.SerializedName

internal data class PreferStateResponseError(
    @SerializedName("code") val code: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: String?
): HMSDataChannelResponse
