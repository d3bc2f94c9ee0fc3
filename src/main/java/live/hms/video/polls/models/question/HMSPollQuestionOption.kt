/*
 * Describes one selectable answer of a poll question, identified by index; voteCount is its only
 * mutable property and starts at zero.
 */
package live.hms.video.polls.models.question

import com.google.gson.annotations.SerializedName

data class HMSPollQuestionOption(
    @SerializedName("index") val index: Int,
    @SerializedName("text") val text: String? = "",
    @SerializedName("weight") val weight: Int? = null,
    @SerializedName("case") val case: Boolean = false,
    @SerializedName("trim") val trim: Boolean = false,
    var voteCount: Long = 0L,
)
