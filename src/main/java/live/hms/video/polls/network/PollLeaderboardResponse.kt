/*
 * Gson-mapped page of a poll leaderboard: entries, a summary and a hasNext flag, all nullable when
 * absent from the JSON.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName

data class PollLeaderboardResponse(
    @SerializedName("HMSPollLeaderboardEntry")
    val entries: List<HMSPollLeaderboardEntry>?,
    @SerializedName("HMSPollLeaderboardSummary")
    val summary: HMSPollLeaderboardSummary? ,
    @SerializedName("hasNext")
    val hasNext: Boolean?
)
