/*
 * Forwards a whiteboard-info notification to the store's interactivity center when one exists; it
 * returns an empty update list, so any state change happens only there.
 */
package live.hms.video.sdk

import live.hms.video.sdk.managers.IManager
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

class HmsWhiteBoardManager(override val store: SDKStore) : IManager<HMSNotifications.WhiteboardInfo> {
    override fun manage(params: HMSNotifications.WhiteboardInfo): List<SDKUpdate> {
        store.hmsInteractivityCenter?.handleWhiteBoardStateNotification(params)
        return emptyList()
    }
}
