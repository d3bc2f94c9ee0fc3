/*
 * Pages through peers by asking an injected backend for one page on each call to next, then passes
 * the converted peers or the error to the listener. The first call runs findPeers with the options
 * and keeps the returned iterator id. Later calls pass that id to peerIteratorNext. Each result
 * refreshes eof, limit and totalCount, so hasNext turns false once a page reports the end.
 */
package live.hms.video.sdk.models

import live.hms.video.error.HMSException
import live.hms.video.sdk.FindPeerListener
import live.hms.video.sdk.IPeerListIterator
import live.hms.video.sdk.listeners.PeerListResultListener

class PeerListIterator(private val peerListIteratorOptions: PeerListIteratorOptions?) {
    /**
     * Null until the first search succeeds; whether it is set decides between starting a search
     * and continuing one.
     */
    internal var iteratorId: String? = null
    /**
     * While this is null, next does nothing and the listener is never called.
     */
    internal var iteratorImpl: IPeerListIterator? = null
    var limit: Int = 10
    var totalCount: Int = 0
    private var eof: Boolean = false

    /**
     * Returns true before any page has loaded, because eof starts false.
     */
    fun hasNext(): Boolean {
        return !eof
    }

    fun next(peerListResultListener: PeerListResultListener) {
        iteratorImpl?.let {
            if (iteratorId == null) {
                it.findPeers(peerListIteratorOptions, object : FindPeerListener {
                    override fun onResult(result: FindPeerResponse) {
                        iteratorId = result.iteratorId
                        eof = result.eof
                        limit = result.limit
                        totalCount = result.total
                        peerListResultListener.onSuccess(it.convertToHMSPeer(result.peers))
                    }

                    override fun onError(error: HMSException) {
                        peerListResultListener.onError(error)
                    }
                })
            } else {
                // The page size comes from the options, falling back to 10 when there are none;
                // the limit field is not used here.
                it.peerIteratorNext(iteratorId!!, peerListIteratorOptions?.limit
                        ?: 10, object : FindPeerListener {
                    override fun onResult(result: FindPeerResponse) {
                        eof = result.eof
                        limit = result.limit
                        totalCount = result.total
                        peerListResultListener.onSuccess(it.convertToHMSPeer(result.peers))
                    }

                    override fun onError(error: HMSException) {
                        peerListResultListener.onError(error)
                    }
                })
            }
        }
    }
}
