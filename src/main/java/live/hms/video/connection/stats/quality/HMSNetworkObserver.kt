/*
 * Single-method callback that receives a network quality value together with a possibly null peer.
 */
package live.hms.video.connection.stats.quality

import live.hms.video.sdk.models.HMSPeer

interface HMSNetworkObserver {
    fun onNetworkQuality(quality: HMSNetworkQuality, peer: HMSPeer?)
}
