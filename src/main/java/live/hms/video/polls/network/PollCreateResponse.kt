/*
 * Carries the poll id and version returned when a poll is created.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName

internal data class PollCreateResponse(
    @SerializedName("poll_id")
    val pollId: String,
    @SerializedName("version")
    val version: String
)
