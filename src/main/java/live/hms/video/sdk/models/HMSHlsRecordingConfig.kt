/*
 * HLS recording options that Gson serializes under the snake_case keys single_file_per_layer and
 * hls_vod.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class HMSHlsRecordingConfig(
    @SerializedName("single_file_per_layer")
    val singleFilePerLayer: Boolean,

    @SerializedName("hls_vod")
    val videoOnDemand: Boolean
)
