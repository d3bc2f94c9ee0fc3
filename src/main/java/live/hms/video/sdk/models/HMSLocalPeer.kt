/*
 * Models the local participant as an HMSPeer with a generated ID, isLocal true and description
 * stored as metadata; its tracks narrow to local types settable only within the module.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.utils.IdHelper

class HMSLocalPeer internal constructor(
    customerUserId: String,
    name: String,
    role: HMSRole,
    description: String = ""
) : HMSPeer(
    peerID = IdHelper.makePeerId(), customerUserID = customerUserId,
    name = name,
    isLocal = true,
    role = role,
    metadata = description
) {

    override var audioTrack: HMSLocalAudioTrack? = null
        internal set

    override var videoTrack: HMSLocalVideoTrack? = null
        internal set

    override fun toString(): String {
        // Rewrites every "HMSPeer" occurrence in the parent string.
        return super.toString().replace("HMSPeer", "HMSLocalPeer")
    }
}
