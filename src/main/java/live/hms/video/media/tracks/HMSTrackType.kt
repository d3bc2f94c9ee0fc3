/*
 * Audio and video track kinds, which Gson reads and writes as the lowercase strings "audio" and
 * "video".
 */
package live.hms.video.media.tracks

import com.google.gson.annotations.SerializedName
import org.webrtc.MediaStreamTrack

/**
 * Track types supported in sessions
 */
enum class HMSTrackType {

    @SerializedName("audio")
    AUDIO,

    @SerializedName("video")
    VIDEO;

    companion object {
        internal fun from(track: MediaStreamTrack): HMSTrackType {
            // Any native kind other than "audio" maps to VIDEO, so this overload never returns
            // null.
            return when (track.kind()) {
                "audio" -> AUDIO
                "video" -> VIDEO
                else -> VIDEO
            }
        }

        internal fun from(stringTrackType: String?): HMSTrackType? {
            // Unlike the track overload, null or unrecognised text returns null rather than VIDEO.
            return when (stringTrackType) {
                "audio" -> AUDIO
                "video" -> VIDEO
                else -> null
            }
        }
    }
}
