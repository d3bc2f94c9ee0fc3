/*
 * Reads the raw leaderboard JSON under names such as poll_id and avg_time. It then turns it into
 * the public PollLeaderboardResponse, with one entry per question item and one summary of the
 * totals.
 */
package live.hms.video.polls.network

import com.google.gson.annotations.SerializedName

internal data class HMSPollLeaderboardResponse(
    @SerializedName("poll_id")
    val pollId: String,
    @SerializedName("last")
    val last: Boolean?,
    @SerializedName("questions")
    val leaderboard: List<LeaderboardQuestion>?,
    @SerializedName("total_users")
    val totalUsers: Long?,
    @SerializedName("voted_users")
    val votedUsers: Long?,
    @SerializedName("correct_users")
    val correctUsers: Long?,
    @SerializedName("avg_time")
    val avgTime: Long?,
    @SerializedName("avg_score")
    val avgScore: Float?
){
    fun mapToPollLeaderboardResponse():PollLeaderboardResponse{
        // A null list gives null entries rather than an empty list, and each item's score is
        // widened to Long.
        val entries = leaderboard?.map { question -> HMSPollLeaderboardEntry(
            position = question.position,
            score = question.score?.toLong(),
            totalResponses = question.totalResponse,
            correctResponses = question.correctResponses,
            duration = question.duration,
            peer = question.pollPeer
        )
        }

        // The user counts are narrowed with toInt, which keeps only the low 32 bits of values
        // above Int range.
        val summary = HMSPollLeaderboardSummary(
            totalPeersCount = totalUsers?.toInt() ,
            respondedPeersCount = votedUsers?.toInt(),
            respondedCorrectlyPeersCount = correctUsers?.toInt(),
            averageTime = avgTime,
            averageScore = avgScore
        )

        // hasNext is the inverse of last: last = true gives false, and a missing last leaves
        // hasNext null.
        return PollLeaderboardResponse(
            entries = entries,
            summary = summary,
            hasNext = last?.not()
        )
    }
}
