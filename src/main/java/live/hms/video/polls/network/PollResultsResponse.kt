/*
 * Gson-mapped poll statistics, where several JSON keys differ from the Kotlin names.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName
import live.hms.video.polls.models.PollStatsQuestions

/**
 * The counts match PollResultsDisplay, but they are non-null here and arrive alongside pollId.
 */
data class PollResultsResponse(
    @SerializedName("poll_id")
    val pollId: String,
    @SerializedName("total_response")
    val totalResponses: Long,
    @SerializedName("user_count")
    val votingUsers: Long,
    @SerializedName("max_user")
    val totalDistinctUsers: Long,
    @SerializedName("questions")
    val question: List<PollStatsQuestions>
)
