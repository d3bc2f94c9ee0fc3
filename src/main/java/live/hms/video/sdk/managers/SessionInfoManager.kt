package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications.SessionInfo
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

/**
 * Manager Class to keep track of the information about the room/session
 * It stores the information about the PeerCount, RoomId and SessionId
 */
class SessionInfoManager(override val store: SDKStore) : IManager<SessionInfo> {

    override fun manage(params: SessionInfo): List<SDKUpdate> {
        // A set avoids duplicate updates, though only one kind can be added here.
        val updates: HashSet<SDKUpdate> = HashSet()

        val localRoom: HMSRoom? = store.getRoom()
        localRoom?.let{ room ->
            room.roomId = params.roomId
            room.sessionId = params.sessionId
            // Peer count changes are reported only on a real difference; room and session ids are
            // written silently.
            if (room.peerCount != params.peerCount) {
                room.peerCount = params.peerCount
                updates.add(SDKUpdate.Room(HMSRoomUpdate.ROOM_PEER_COUNT_UPDATED))
            }
        }

        return updates.toList()
    }
}
