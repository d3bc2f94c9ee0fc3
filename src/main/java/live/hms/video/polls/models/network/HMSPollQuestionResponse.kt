/*
 * Gson model of one answer to one poll question, read from and written to JSON through the
 * snake_case keys in each SerializedName.
 */
package live.hms.video.polls.models.network

import com.google.gson.annotations.SerializedName
import live.hms.video.polls.models.question.HMSPollQuestionType

/**
 * Kotlin names differ from the JSON keys: "question" fills index and "update" fills answerChanged.
 * The fields option, options and text are nullable, so keys missing from the JSON leave them null.
 */
data class HMSPollQuestionResponse(
    @SerializedName("response_id")
    val responseId: String,

    @SerializedName("question")
    val index: Int,

    @SerializedName("type")
    val questionType: HMSPollQuestionType,

    @SerializedName("skipped")
    val skipped: Boolean,

    @SerializedName("option")
    val selectedOption: Int?,

    @SerializedName("options")
    val selectedOptions: List<Int>?,

    @SerializedName("text")
    val text: String?,

    @SerializedName("update")
    val answerChanged: Boolean,
)
