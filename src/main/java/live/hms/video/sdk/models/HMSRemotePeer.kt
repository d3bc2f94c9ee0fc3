package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.models.role.HMSRole

/**
 * Remote peer is a class representing HMSPeer for other HMSPeers in the call, except the local peer
 */
class HMSRemotePeer constructor(
    peerId: String,
    customerUserId: String,
    name: String,
    role: HMSRole,
    description: String = ""
) : HMSPeer(peerId, customerUserId, name, false, role, description) {

    /**
     * Both tracks start null and only the SDK module assigns them once the remote peer publishes.
     */
    override var audioTrack: HMSRemoteAudioTrack? = null
        internal set

    override var videoTrack: HMSRemoteVideoTrack? = null
        internal set

    override fun toString(): String {
        // Reuses the base text and swaps the prefix, so every occurrence of "HMSPeer" in the
        // string is replaced.
        return super.toString().replace("HMSPeer", "HMSRemotePeer")
    }
}
