/*
 * Gson fills this bit rate and audio codec from the JSON keys bitRate and codec.
 */
package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

import live.hms.video.media.codec.HMSAudioCodec

data class AudioParams(
    @SerializedName("bitRate")
    val bitRate: Int,

    @SerializedName("codec")
    val codec: HMSAudioCodec
)
