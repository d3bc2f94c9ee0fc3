/*
 * Gson-mapped reply to setting poll questions, binding snake_case JSON keys to poll id, question
 * count and version.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName

internal data class SetQuestionsResponse(
    @SerializedName("poll_id")
    val pollId: String,
    @SerializedName("total_questions")
    val totalQuestions: Int,
    @SerializedName("version")
    val version: String
)
