/*
 * Handles poll statistics notifications by passing their polls to the store's interactivity
 * center.
 */
package live.hms.video.polls.network

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.IManager
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

private const val TAG = "HmsPollResultsManager"

class HmsPollResultsManager(override val store: SDKStore) :IManager<HMSNotifications.OnPollStats>{


    /**
     * Produces no SDK updates, and when hmsInteractivityCenter is null the stats are dropped.
     */
    override fun manage(params: HMSNotifications.OnPollStats): List<SDKUpdate> {
        store.hmsInteractivityCenter?.updatePollStats(params.polls)
        return emptyList()
    }
}
