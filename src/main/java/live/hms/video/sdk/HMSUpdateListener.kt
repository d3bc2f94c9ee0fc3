package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest

/**
 * Main listener for a joined room. Reconnect and removal callbacks have empty defaults, so
 * implementers may skip them.
 */
interface HMSUpdateListener : IErrorListener{

    /**
     * Called once the local peer has joined the given room.
     */
    fun onJoin(room: HMSRoom)

    /**
     * [onRoomUpdate] called when the room's model has been updated
     */
    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom)

    /**
     * [onPeerUpdate] called when a peer's model has been updated
     */
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer)

    /**
     * A track was added, removed or changed; the peer given is the track's owner.
     */
    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer)

    /**
     * Another peer asks the local peer to change role; the app chooses whether to accept.
     */
    fun onRoleChangeRequest(request: HMSRoleChangeRequest)

    /**
     * A chat or broadcast message arrived for the local peer.
     */
    fun onMessageReceived(message: HMSMessage)

    /**
     * The connection dropped and the SDK is trying to recover; the error gives the cause.
     */
    fun onReconnecting(error: HMSException){}

    /**
     * Follows onReconnecting once the connection is back.
     */
    fun onReconnected(){}


    /**
     * Invoked when the client is removed from the room
     * @param notification details of the removal
     */
    fun onRemovedFromRoom(notification: HMSRemovedFromRoom){}


    /**
     * @param details details of the change track state request
     */
    fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest)

}
