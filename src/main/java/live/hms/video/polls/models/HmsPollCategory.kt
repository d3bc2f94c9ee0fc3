/*
 * Poll kinds, which Gson writes and reads as lowercase "poll" and "quiz".
 */
package live.hms.video.polls.models

import com.google.gson.annotations.SerializedName

enum class HmsPollCategory {

    @SerializedName("poll")
    POLL,

    @SerializedName("quiz")
    QUIZ
}
