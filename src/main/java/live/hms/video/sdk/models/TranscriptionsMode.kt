package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Gson reads these from the lowercase strings caption and live.
 */
enum class TranscriptionsMode {
    /**
     * in this mode the audio is transcribed to the subtitles in the room language
     */
    @SerializedName("caption")
    CAPTION,

    /**
     * This is a mode for future use and is not available currently
     * In this mode the audio will be translated to the room language for all the
     * listeners in the room
     */
    @SerializedName("live")
    LIVE
}
