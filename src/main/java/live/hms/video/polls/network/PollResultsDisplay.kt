/*
 * Poll result figures for display, without Gson keys; the three counts default to null when not
 * given.
 */
package live.hms.video.polls.network

import live.hms.video.polls.models.PollStatsQuestions

data class PollResultsDisplay(
    val totalResponses: Long? =null,
    val votingUsers: Long? =null,
    val totalDistinctUsers:Long? =null ,
    val questions: List<PollStatsQuestions>
)
