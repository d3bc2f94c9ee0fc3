package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications.RoomInfo
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.SDKUpdate

/**
 * Manager class to keep track of all the room info and update its value in [SDKStore]
 */
internal class RoomInfoManager(override val store: SDKStore) : IManager<RoomInfo> {
    override fun manage(params: RoomInfo): List<SDKUpdate> {
        // Nothing is ever added here, so this always returns an empty list and the name and id
        // changes go unannounced.
        val updates: HashSet<SDKUpdate> = HashSet()

        val localRoom: HMSRoom? = store.getRoom()
        localRoom?.let{ room ->
            room.name = params.roomName
            room.roomId = params.roomId
            room.largeRoom = params.largeRoomOptimizationDone
        }

        return updates.toList()
    }
}
