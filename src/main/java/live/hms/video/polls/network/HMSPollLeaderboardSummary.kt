/*
 * Aggregate leaderboard figures built from HMSPollLeaderboardResponse totals. Counts are Int,
 * average time is Long and average score is Float, and any of them may be null.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName

data class HMSPollLeaderboardSummary (

    @SerializedName("totalPeersCount")
    val totalPeersCount:Int?,
    @SerializedName("respondedPeersCount")
    val respondedPeersCount :Int?,
    @SerializedName("respondedCorrectlyPeersCount")
    val respondedCorrectlyPeersCount:Int?,
    @SerializedName("averageTime")
    val averageTime:Long?,
    @SerializedName("averageScore")
    val averageScore:Float?
)
