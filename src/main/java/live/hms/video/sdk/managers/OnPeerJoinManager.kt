/*
 * Handles a peer-join notification by adding the peer to the store and returning the created peer
 * as a single PEER_JOINED update.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate

class OnPeerJoinManager(override val store: SDKStore) : IManager<HMSNotifications.PeerJoin> {

    override fun manage(params: HMSNotifications.PeerJoin): List<SDKUpdate>{
        val createdPeer = store.add(params)
        return listOf(
            SDKUpdate.Peer(
                type = HMSPeerUpdate.PEER_JOINED,
                peer = createdPeer,
            )
        )
    }
}
