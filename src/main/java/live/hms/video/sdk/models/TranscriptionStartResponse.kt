/*
 * Gson model of a transcription start reply that wraps an optional Result.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class TranscriptionStartResponse(
	@SerializedName("result")
	val result: Result?
)
