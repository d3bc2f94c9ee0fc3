/*
 * Wraps a question's wire form together with its options and correct answer, serialized by Gson
 * under the keys question, options and answer.
 */
package live.hms.video.polls.models.question

import com.google.gson.annotations.SerializedName
import live.hms.video.polls.models.answer.HMSPollQuestionAnswer

data class HmsPollQuestionSettingContainer internal constructor(
    @SerializedName("question") val questionContainer: HmsPollQuestionCreation,
    @SerializedName("options") val options: List<HMSPollQuestionOption>?,
    @SerializedName("answer") val correctAnswer: HMSPollQuestionAnswer?,
) {

    /**
     * Converts the question through HmsPollQuestionCreation's copying constructor and passes
     * options and correctAnswer along as they are, including null.
     */
    internal constructor(question: HMSPollQuestion) :this (
        questionContainer = HmsPollQuestionCreation(question),
        options = question.options,
        correctAnswer = question.correctAnswer
    )
}
