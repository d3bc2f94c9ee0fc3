package live.hms.video.sdk.transcripts

import com.google.gson.annotations.SerializedName

/**
 * Transcripts lists the transcripts parsed from an api response.
 */
data class HmsTranscripts(
    @SerializedName("results")
    val transcripts: List<HmsTranscript>
)
