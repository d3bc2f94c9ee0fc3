package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * @property result Result? Transcription Results
 */
data class TranscriptionStopResponse(
	@SerializedName("result")
	val result: Result?
)
