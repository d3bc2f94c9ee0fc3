/*
 * Wraps one page of a peer search and turns its raw entries into HMSPeer objects through the SDK
 * store.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.SDKStore

internal class PeerSearchResponse(
    private val store: SDKStore,
    private val _peers: List<SearchPeerResponse>,
    val eof: Boolean,
    val offset: Long,
    val count: Long,
    val limit: Int
) {
    /**
     * Built on first access; entries with no peer id or an unknown role name are dropped, not
     * failed.
     */
    val peers by lazy {
        _peers.mapNotNull {
            it.toPeer(store)
        }
    }

    constructor(
        sdkStore: SDKStore,
        peerNameSearchResponse: PeerNameSearchResponse
    ) : this(
        sdkStore,
        _peers = peerNameSearchResponse.peers,
        eof = peerNameSearchResponse.eof,
        offset = peerNameSearchResponse.offset,
        count = peerNameSearchResponse.count,
        limit = peerNameSearchResponse.limit
    )
}
