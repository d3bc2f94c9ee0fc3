package live.hms.video.sdk

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

/**
 * The App can listen to the events on this interface
 */
interface HMSPreviewListener : IErrorListener {

    /**
     * This is a called as soon as local tracks are provided by the SDK. The app can show
     * the preview of the tracks to the user.
     */
    fun onPreview(room: HMSRoom, localTracks: Array<HMSTrack>)


    /**
     * Room changes that happen while only the preview is active.
     */
    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom)

    /**
     * Peer changes seen during preview, before the join.
     */
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer)
}
