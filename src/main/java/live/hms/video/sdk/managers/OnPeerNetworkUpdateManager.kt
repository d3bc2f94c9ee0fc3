/*
 * Applies a batch of per-peer network reports, setting a new network quality on each known peer
 * whose downlink score changed and emitting NETWORK_QUALITY_UPDATED for it.
 */
package live.hms.video.sdk.managers

import live.hms.video.connection.stats.quality.HMSNetworkQuality
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate

class OnPeerNetworkUpdateManager(override val store: SDKStore) :
    IManager<HMSNotifications.PeerNetworkInfoList> {

    override fun manage(params: HMSNotifications.PeerNetworkInfoList): List<SDKUpdate> {
        val list = mutableListOf<SDKUpdate>()
        val networkList = params.peerNetworkInfoList
        for (peerNetwork in networkList) {
            // Reports for peer ids that are not in the store are skipped without logging.
            val remotePeer = store.getPeerById(peerNetwork.peerId)?: continue
            val networkScore = peerNetwork.downlinkScore
            // A missing score never counts as an update
            val isNetworkInfoUpdated = networkScore != null &&
                (networkScore != remotePeer.networkQuality?.downlinkQuality)
            if (isNetworkInfoUpdated) {
                // For example, a stored downlink quality of 2 and a reported score of 3 create
                // quality 3 and one update, while a repeated 3 creates nothing.
                remotePeer.networkQuality = HMSNetworkQuality(networkScore ?: -1)
                list.add(SDKUpdate.Peer(HMSPeerUpdate.NETWORK_QUALITY_UPDATED, remotePeer))
            }
        }
        return list
    }

    companion object {
        private const val TAG = "OnPeerNetworkUpdateManager"
    }
}
