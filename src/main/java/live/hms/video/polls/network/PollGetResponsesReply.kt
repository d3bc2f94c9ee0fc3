/*
 * Holds a batch of poll responses with the poll id and version; isLast, read from the last key,
 * flags the final batch.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName
import live.hms.video.polls.models.network.SingleResponse

internal data class PollGetResponsesReply(
    @SerializedName("poll_id") val pollId: String,
    @SerializedName("version") val version: String,
    @SerializedName("last") val isLast: Boolean,
    @SerializedName("responses") val responses: List<SingleResponse>
)
