/*
 * Reports one speaker's audio level by peer and track ids. The peer and track objects are looked
 * up in the store on every read rather than kept, so both are nullable.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore

data class HMSSpeaker(
    @Deprecated(message = "The entire peer object is now returned, use that to get peerId instead", replaceWith = ReplaceWith("peer?.peerID"))
    val peerId: String,
    @Deprecated(message = "The entire track object is now returned, use that to get trackId instead", replaceWith = ReplaceWith("hmsTrack?.trackId"))
    val trackId: String,
    val level: Int,
    internal val sdkStore: SDKStore
) {
    val hmsTrack: HMSTrack?
        get() = sdkStore.getTrackById(trackId)

    val peer: HMSPeer?
        get() = sdkStore.getPeerById(peerId)

    /**
     * Each call queries the store for the peer again.
     */
    override fun toString(): String {
        return "PeerId: $peerId, Peer: $peer, TrackId: $trackId, Level: $level"
    }
}
