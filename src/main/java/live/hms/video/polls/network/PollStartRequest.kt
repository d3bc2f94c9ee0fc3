/*
 * Gson-serialised request naming the poll to start, with version defaulting to "1.0".
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName

data class PollStartRequest (
    @SerializedName("poll_id")
    val pollId: String,

    @SerializedName("version")
    val version: String ="1.0"

)
