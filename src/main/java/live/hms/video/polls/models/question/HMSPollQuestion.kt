/*
 * Holds one poll question mapped to and from JSON through Gson's SerializedName keys, along with
 * its type, answer limits, options, correct answer and the local user's responses in myResponses,
 * from which voted is derived.
 */
package live.hms.video.polls.models.question

import com.google.gson.annotations.SerializedName

import live.hms.video.polls.models.answer.HMSPollQuestionAnswer
import live.hms.video.polls.models.answer.HmsPollAnswer

data class HMSPollQuestion(
    @SerializedName("index") val questionID: Int,
    @SerializedName("type") val type: HMSPollQuestionType,
    @SerializedName("text") val text: String,
    @SerializedName("skippable") val canSkip: Boolean = false,
    @SerializedName("once") val canChangeResponse: Boolean = true,
    @SerializedName("duration") val duration: Long = 0L,
    @SerializedName("weight") val weight: Int = 0,
    @SerializedName("answer_min_len") val answerShortMinLength: Long? = 1L,
    @SerializedName("answer_max_len") val answerLongMinLength: Long? = null,
    @SerializedName("options") val options: List<HMSPollQuestionOption>? = null,
    @SerializedName("answer") val correctAnswer: HMSPollQuestionAnswer? = null,
    @SerializedName("negative") val negative: Boolean = false,
    val myResponses: MutableList<HmsPollAnswer> = mutableListOf()
) {
    /**
     * Declared in the class body rather than the constructor, so it is excluded from the generated
     * equals, hashCode, copy and toString; only code in this module can set it.
     */
    var total: Int = 0
        internal set

    val voted: Boolean
        get() {
            // An empty response list means not voted; one added answer makes it true.
            return myResponses.isNotEmpty()
        }
}
