/*
 * Callback through which poll changes arrive together with their kind of update.
 */
package live.hms.video.interactivity

import live.hms.video.polls.models.HMSPollUpdateType
import live.hms.video.polls.models.HmsPoll

interface HmsPollUpdateListener {
    fun onPollUpdate(hmsPoll: HmsPoll, hmsPollUpdateType: HMSPollUpdateType)
}
