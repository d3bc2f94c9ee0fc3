/*
 * One leaderboard row, serialized with Gson. HMSPollLeaderboardResponse fills one from each
 * LeaderboardQuestion, so any field is null when its source value is null.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName
import live.hms.video.polls.models.network.HMSPollResponsePeerInfo

data class HMSPollLeaderboardEntry (
    @SerializedName("position")
    val position:Long?,
    @SerializedName("score")
    val score:Long?,
    @SerializedName("totalResponses")
    val totalResponses:Long?,
    @SerializedName("correctResponses")
    val correctResponses:Long?,
    @SerializedName("duration")
    val duration:Long?,
    @SerializedName("peer")
    val peer:HMSPollResponsePeerInfo?
)
