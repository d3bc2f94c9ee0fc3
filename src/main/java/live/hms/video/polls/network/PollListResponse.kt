/*
 * Gson-mapped list of started polls, paired with the string under the JSON key last.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName
import live.hms.video.sdk.models.HMSNotifications

data class PollListResponse(
    @SerializedName("last")
    val last: String,
    @SerializedName("polls")
    val polls: List<HMSNotifications.StartedPolls>
)
