package live.hms.video.sdk

import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemotePeer
import live.hms.video.sdk.models.PeerListIteratorOptions
import live.hms.video.sdk.models.role.HMSRole

/**
 * Asks the server for the pages of a [live.hms.video.sdk.models.PeerListIterator]; the listener
 * hears the result, or the error, off the main thread.
 */
internal class SDKDelegatePeerListIterator(private val delegate: SDKDelegate) : IPeerListIterator {

    override fun findPeers(peerListIteratorOptions: PeerListIteratorOptions?, findPeerListener: FindPeerListener) {
        // The listener is also handed to inRoom, so it can hear an error in place of a result.
        delegate.inRoom(findPeerListener) {
            findPeerListener.onResult(delegate.transportLayer.findPeer(peerListIteratorOptions))
        }
    }

    override fun peerIteratorNext(iteratorID: String, limit: Int, findPeerListener: FindPeerListener) {
        delegate.inRoom(findPeerListener) {
            findPeerListener.onResult(delegate.transportLayer.peerIterNext(iteratorID, limit))
        }
    }

    /** A peer in the store is given as it is; another is made from the result, without tracks. */
    override fun convertToHMSPeer(peers: List<HMSNotifications.Peer>): ArrayList<HMSPeer> = peers.mapTo(ArrayList()) {
        // The store's peer is preferred, so a known peer keeps its tracks. An unknown role name
        // gets a bare role of that name and priority 0, as in SDKStore.add.
        delegate.store.getPeerById(it.peerId) ?: HMSRemotePeer(
            it.peerId, it.info.userId, it.info.userName,
            delegate.store.rolesMap[it.role] ?: HMSRole(it.role, null, null, priority = 0), it.info.metadata ?: ""
        )
    }
}
