package live.hms.video.polls.models.answer

import com.google.gson.annotations.SerializedName

/**
 * Data class representing the answer to a poll question.
 *
 * @property hidden Flag indicating whether the answer is hidden.
 *
 * @property option The selected option for a single-choice question.
 *
 * @property options The list of selected options for a multiple-choice question.
 *
 * @property text The response text of the answer.
 */
data class HMSPollQuestionAnswer(
    @SerializedName("hidden")
    val hidden: Boolean = false,
    @SerializedName("option")
    val option: Int? = null,
    @SerializedName("options")
    val options: List<Int>? = null,
    @SerializedName("text")
    val text: String = "",
    @SerializedName("case")
    val caseSensitive: Boolean = false,
    @SerializedName("trim")
    val emptySpaceTrimmed: Boolean = false
)
