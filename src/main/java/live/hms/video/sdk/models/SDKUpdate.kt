/*
 * Models the update events the SDK emits as one sealed type, so a consumer can match every case
 * with an exhaustive when. Each subclass carries only the data for its kind of change. The
 * companion builds a mute or unmute track event from a changed track and the store's local peer.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.role.HMSRole

sealed class SDKUpdate {

    /*
    Room update
     */
    data class Room(val type: HMSRoomUpdate) : SDKUpdate()

    /*
    Message update
     */
    data class Broadcast(val message: HMSMessage) : SDKUpdate()

    /*
    Peer update
     */
    data class Peer(val type: HMSPeerUpdate, val peer: HMSPeer) : SDKUpdate()

    data class Track(
        val type: HMSTrackUpdate,
        val track: HMSTrack,
        val peer: HMSPeer,
    ) : SDKUpdate()

    companion object {
        /**
         * Returns null while the store has no local peer; otherwise the event names the local
         * peer, with TRACK_MUTED if the track reports muted and TRACK_UNMUTED if not.
         */
        fun trackMuteUpdate(changedTrack: HMSTrack, store: SDKStore): Track? {
            val localPeer = store.getLocalPeer() ?: return null
            return Track(
                type = if (changedTrack.isMute) HMSTrackUpdate.TRACK_MUTED else HMSTrackUpdate.TRACK_UNMUTED,
                track = changedTrack,
                peer = localPeer
            )
        }
    }

    data class HMSRoleChangeRequest(val requestedBy: HMSPeer?, val suggestedRole: HMSRole, val token: String) : SDKUpdate()

    data class HMSPeerRemoved(val reason: String, val removedBy: HMSPeer?, val roomWasEnded: Boolean) : SDKUpdate()

    data class HMSTrackStateUpdate(val track: HMSTrack, val requestedBy: HMSPeer?, val mute: Boolean) : SDKUpdate()

}
