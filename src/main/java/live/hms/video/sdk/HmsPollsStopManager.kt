/*
 * Handles a poll-stop notification by passing its polls to the interactivity center, if one
 * exists, and returns no SDK updates itself.
 */
package live.hms.video.sdk

import live.hms.video.sdk.managers.IManager
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

class HmsPollsStopManager(override val store: SDKStore) : IManager<HMSNotifications.OnPollStop> {
    override fun manage(params: HMSNotifications.OnPollStop): List<SDKUpdate> {
        store.hmsInteractivityCenter?.updatePollsStopped(params.polls)
        return emptyList()
    }
}
