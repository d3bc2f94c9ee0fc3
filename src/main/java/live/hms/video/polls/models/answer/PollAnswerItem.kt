/*
 * Holds the outcome for one question index: whether it was correct, and an error that may be null.
 */
package live.hms.video.polls.models.answer

import com.google.gson.annotations.SerializedName
import live.hms.video.error.HMSException

data class PollAnswerItem(
    @SerializedName("question")
    val questionIndex: Int,
    @SerializedName("correct")
    val correct: Boolean,
    @SerializedName("error")
    val error: HMSException?
)
