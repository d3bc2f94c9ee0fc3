/*
 * Enumerates the three kinds of poll update: started, stopped and results updated.
 */
package live.hms.video.polls.models

enum class HMSPollUpdateType {
    started,
    stopped,
    resultsupdated
}
