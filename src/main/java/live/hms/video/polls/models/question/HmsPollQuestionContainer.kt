package live.hms.video.polls.models.question

import com.google.gson.annotations.SerializedName

import live.hms.video.polls.models.answer.HMSPollQuestionAnswer

/**
 * Wraps a question together with its options and correct answer,
 * which default to the ones held by the question itself.
 * */
data class HmsPollQuestionContainer(
    @SerializedName("question")
    val question: HMSPollQuestion,
    @SerializedName("options")
    val options: List<HMSPollQuestionOption>? = question.options,
    @SerializedName("answer")
    val correctAnswer: HMSPollQuestionAnswer? = question.correctAnswer,
)
