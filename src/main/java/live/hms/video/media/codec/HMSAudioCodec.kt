/*
 * Audio codecs; Gson reads and writes OPUS under its lowercase name.
 */
package live.hms.video.media.codec

import com.google.gson.annotations.SerializedName

enum class HMSAudioCodec {
    @SerializedName("opus")
    OPUS
}
