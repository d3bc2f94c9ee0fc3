/*
 * Converts a peer-removed notification into one HMSPeerRemoved update that carries the reason and
 * room-ended flag, and makes no store changes.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

internal class OnPeerRemovedManager(override val store: SDKStore) :
    IManager<HMSNotifications.PeerRemoved> {

    override fun manage(params: HMSNotifications.PeerRemoved): List<SDKUpdate> {
        val list = mutableListOf<SDKUpdate>()
        list.add(
            SDKUpdate.HMSPeerRemoved(
                reason = params.reason,
                removedBy = store.getPeerById(params.requestedByPeerId),
                roomWasEnded = params.roomWasEnded
            )
        )
        return list
    }
}
