package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Class [HMSHLSMeetingURLVariant] contains the URL and its customer defined metadata for this HLS streaming
 * @param meetingUrl URL to the HLS streaming room
 * @param metadata Customer defined metadata
 */
data class HMSHLSMeetingURLVariant (
    @SerializedName("meeting_url")
    val meetingUrl: String,

    @SerializedName("metadata")
    val metadata: String = ""
)
