/*
 * Turns a full peer-list notification into SDK updates by replaying each peer as a join and each
 * of its tracks as a track add, delegating both to the injected managers.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.utils.HMSLogger

internal class InitialPeerListManager(
    override val store: SDKStore,
    private val onTrackAddManager: OnTrackAddManager,
    private val onPeerJoinManager: OnPeerJoinManager
) : IManager<HMSNotifications.PeerList> {
    override fun manage(params: HMSNotifications.PeerList): List<SDKUpdate> {
        val list = mutableListOf<SDKUpdate>()

        HMSLogger.d(TAG, "session id : ${params.room?.sessionId}")
        HMSLogger.d(TAG, "room id : ${params.room?.roomId}")
        params.peers.forEach { peer ->
            list.addAll(onPeerJoinManager.manage(peer.toPeerJoin()))
            // Tracks are handled after their peer's join, so the peer is already in the store when
            // each track is added for its id.
            peer.tracks.forEach { track ->
                list.addAll(onTrackAddManager.manage(track, peer.peerId))
            }
        }
        list.addAll(UseCaseUpdateHmsRoom().updateHmsRoom(params.room, store))
        return list
    }

    private val TAG = InitialPeerListManager::class.java.simpleName
}
