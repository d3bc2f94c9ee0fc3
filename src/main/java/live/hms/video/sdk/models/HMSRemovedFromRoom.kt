/*
 * Reports a removal from a room: the reason, the peer who removed, which may be null, and whether
 * the room was ended.
 */
package live.hms.video.sdk.models

data class HMSRemovedFromRoom(
    val reason: String,
    val peerWhoRemoved: HMSPeer?,
    val roomWasEnded: Boolean
)
