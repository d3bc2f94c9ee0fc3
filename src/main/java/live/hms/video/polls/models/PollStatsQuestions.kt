/*
 * Per-question poll statistics that Gson reads from JSON keys.
 */
package live.hms.video.polls.models

import com.google.gson.annotations.SerializedName
import live.hms.video.polls.models.question.HMSPollQuestionType

/**
 * Gson fills index from the question key and attemptedTimes from total; options and correct may be
 * null.
 */
data class PollStatsQuestions(

    @SerializedName("question")
    val index: Int,

    @SerializedName("type")
    val questionType: HMSPollQuestionType,

    @SerializedName("options")
    val options: List<Long>?,

    @SerializedName("correct")
    val correct: Long?,

    @SerializedName("skipped")
    val skipped: Long,

    @SerializedName("total")
    val attemptedTimes: Int
)
