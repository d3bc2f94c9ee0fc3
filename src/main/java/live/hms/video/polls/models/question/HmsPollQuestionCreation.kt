/*
 * Holds one poll question in the shape Gson writes to JSON, with each property renamed to the key
 * in its SerializedName annotation. The internal constructor fills every field from an
 * HMSPollQuestion, so the wire form mirrors that question field for field.
 */
package live.hms.video.polls.models.question

import com.google.gson.annotations.SerializedName

/**
 * The defaults (not skippable, weight 1, duration 0, both lengths 1, not negative) apply only when
 * callers build this directly, since the copying constructor sets every field.
 */
data class HmsPollQuestionCreation(
    @SerializedName("index")
    val questionID: Int,
    @SerializedName("type") val type: HMSPollQuestionType,
    @SerializedName("text") val text: String,
    @SerializedName("skippable") val canSkip: Boolean = false,
    @SerializedName("once") val canChangeResponse: Boolean = true,
    @SerializedName("duration") val duration: Long = 0L,
    @SerializedName("weight") val weight: Int = 1,
    @SerializedName("answer_min_len") val answerShortMinLength: Long? = 1L,
    @SerializedName("answer_max_len") val answerLongMinLength: Long? = 1L,
    @SerializedName("negative") val negative: Boolean = false,
) {
    /**
     * Copies the question's fields into the wire form.
     */
    internal constructor(q: HMSPollQuestion) : this(
        questionID = q.questionID,
        type = q.type,
        text = q.text,
        canSkip = q.canSkip,
        canChangeResponse = q.canChangeResponse,
        duration = q.duration,
        weight = q.weight,
        answerShortMinLength = q.answerShortMinLength,
        answerLongMinLength = q.answerLongMinLength,
        negative = q.negative,
    )
}
