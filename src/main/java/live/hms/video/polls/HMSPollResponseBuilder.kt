/*
 * Accumulates one user's answers to a poll in call order. Each addResponse overload builds one
 * HmsPollAnswer from a question's ID and type, plus either several option indices, one option
 * index, or free text.
 */
package live.hms.video.polls

import android.util.Log
import live.hms.video.polls.models.HmsPoll
import live.hms.video.polls.models.answer.HmsPollAnswer
import live.hms.video.polls.models.question.HMSPollQuestion
import live.hms.video.polls.models.question.HMSPollQuestionOption

private const val TAG = "HMSPollResponseBuilder"

class HMSPollResponseBuilder(val hmsPoll: HmsPoll, val userId: String?) {
    private val answers: MutableList<HmsPollAnswer> = mutableListOf()
    /**
     * Exposes the same list rather than a copy, so answers added later still show through it.
     */
    internal val allAnswers get() = answers


    fun addResponse(
        forQuestion: HMSPollQuestion,
        options: List<HMSPollQuestionOption>,
        durationMillis: Long? = null
    ): HMSPollResponseBuilder {
        // Stores only the options' index values. Adding twice for one question adds two separate
        // answers, since nothing here replaces earlier ones.
        answers.add(
            HmsPollAnswer(
                questionId = forQuestion.questionID,
                questionType = forQuestion.type,
                selectedOptions = options.map {
                    it.index
                },
                durationMillis = durationMillis
            )
        )
        return this
    }

    fun addResponse(
        forQuestion: HMSPollQuestion,
        option: HMSPollQuestionOption,
        durationMillis: Long? = null
    ): HMSPollResponseBuilder {
        // Fills the single selectedOption field rather than the list of options.
        this.answers.add(
            HmsPollAnswer(
                questionId = forQuestion.questionID,
                questionType = forQuestion.type,
                selectedOption = option.index,
                durationMillis = durationMillis
            )
        )
        return this
    }

    fun addResponse(
        forOpenQuestion: HMSPollQuestion,
        text: String,
        durationMillis: Long? = null
    ): HMSPollResponseBuilder {
        Log.d(TAG, forOpenQuestion.type.toString())
        // Records the text as given; the type is taken from the question and is not checked to be
        // open-ended.
        this.answers.add(
            HmsPollAnswer(
                questionId = forOpenQuestion.questionID,
                questionType = forOpenQuestion.type,
                answerText = text,
                durationMillis = durationMillis
            )
        )
        return this
    }


}
