/*
 * Holds one answer to a poll question, with field names mapped for Gson. It is built either
 * directly or from an HMSPollQuestionResponse through the internal constructor.
 */
package live.hms.video.polls.models.answer

import com.google.gson.annotations.SerializedName
import live.hms.video.polls.models.network.HMSPollQuestionResponse
import live.hms.video.polls.models.question.HMSPollQuestionType

data class HmsPollAnswer(
    @SerializedName("question")
    val questionId: Int,
    @SerializedName("type")
    val questionType: HMSPollQuestionType,
    @SerializedName("skipped")
    val skipped: Boolean = false,
    @SerializedName("option")
    val selectedOption: Int = 0,
    @SerializedName("options")
    val selectedOptions: List<Int>? = null,
    @SerializedName("text")
    val answerText: String = "",
    @SerializedName("update")
    val update: Boolean = false,
    @SerializedName("duration")
    val durationMillis: Long? = null
          ) {

    /**
     * The response's index becomes questionId. A null selectedOption maps to -1, not the default
     * 0, and null text maps to an empty string. The duration is always null.
     */
    internal constructor(r: HMSPollQuestionResponse) : this(
        r.index,
        r.questionType,
        r.skipped,
        r.selectedOption ?: -1,
        r.selectedOptions,
        r.text ?: "",
        r.answerChanged,
        null
    )
}
