/*
 * Contract for paged peer lookup: findPeers starts a search with optional options,
 * peerIteratorNext fetches more pages by iterator id and limit, results go to the
 * FindPeerListener, and convertToHMSPeer maps notification peers.
 */
package live.hms.video.sdk

import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.PeerListIteratorOptions

internal interface IPeerListIterator {

    fun findPeers(
        peerListIteratorOptions: PeerListIteratorOptions?,
        findPeerListener: FindPeerListener
    )

    fun peerIteratorNext(
        iteratorID: String,
        limit: Int,
        findPeerListener: FindPeerListener
    )

    fun convertToHMSPeer(
        peers: List<
            HMSNotifications.Peer>
    ): ArrayList<HMSPeer>
}
