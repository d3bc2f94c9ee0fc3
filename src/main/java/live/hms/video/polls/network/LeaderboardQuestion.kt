/*
 * Holds one leaderboard entry that Gson maps from JSON keys such as position, score and peer;
 * every field is nullable, so absent keys leave nulls.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName
import live.hms.video.polls.models.network.HMSPollResponsePeerInfo

internal data class LeaderboardQuestion(
    @SerializedName("question") val questionIndex: Long?,
    @SerializedName("position") val position: Long?,
    @SerializedName("duration") val duration: Long?,
    @SerializedName("total_responses") val totalResponse: Long?,
    @SerializedName("correct_responses") val correctResponses: Long?,
    @SerializedName("score") val score: Float?,
    @SerializedName("peer") val pollPeer: HMSPollResponsePeerInfo?,
)
