/*
 * Gson-mapped reply carrying one poll's questions together with its id and version.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName
import live.hms.video.polls.models.question.HmsPollQuestionContainer

data class PollQuestionGetResponse(
    @SerializedName("last")
    val last: Boolean,
    @SerializedName("poll_id")
    val pollId: String,
    @SerializedName("version")
    val version: String,
    @SerializedName("questions")
    val questions: List<HmsPollQuestionContainer>
)
