/*
 * Groups the per-question PollAnswerItem results for one poll id, along with a version string.
 */
package live.hms.video.polls.models.answer

import com.google.gson.annotations.SerializedName

data class PollAnswerResponse(
    @SerializedName("poll_id")
    val pollId: String,
    @SerializedName("result")
    val result: List<PollAnswerItem>,
    @SerializedName("version")
    val version: String
)
