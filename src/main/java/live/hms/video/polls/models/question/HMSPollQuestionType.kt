/*
 * Lists the four question kinds, each mapped by Gson to the hyphenated string used in the JSON
 * type field.
 */
package live.hms.video.polls.models.question

import com.google.gson.annotations.SerializedName

enum class HMSPollQuestionType {
    @SerializedName("single-choice")
    singleChoice,
    @SerializedName("multiple-choice")
    multiChoice,
    @SerializedName("short-answer")
    shortAnswer,
    @SerializedName("long-answer")
    longAnswer,
}
