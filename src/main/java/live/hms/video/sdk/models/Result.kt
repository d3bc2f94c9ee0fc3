/*
 * Gson model holding the transcription mode that a server result reports.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class Result(
	@SerializedName("mode")
	val mode: TranscriptionsMode?
)
