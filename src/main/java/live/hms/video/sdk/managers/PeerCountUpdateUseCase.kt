/*
 * Helpers that change the stored room's peer count and return a ROOM_PEER_COUNT_UPDATED room
 * update.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

/**
 * Responsible for updating the peer count in HMSRoom model
 */
fun updatePeerCount(increase : Boolean, store: SDKStore): SDKUpdate.Room {
    val room = store.getRoom()
    val peerCount = room?.peerCount  // peer count
    // Increase adds one. Decrease subtracts one but stops at zero: a count of 3 becomes 2, while 0
    // stays 0.
    room?.peerCount = if(increase) peerCount!!.plus (1) else
        if(peerCount == 0)
            room.peerCount
        else
            peerCount!!.minus (1)

    return SDKUpdate.Room(HMSRoomUpdate.ROOM_PEER_COUNT_UPDATED)
}

/**
 * Overwrites the count with the given value as is, with no check on its range.
 */
fun setPeerCount(givenPeerCount: Int ,store: SDKStore): SDKUpdate.Room {
    val room = store.getRoom()
    room?.peerCount = givenPeerCount
    return SDKUpdate.Room(HMSRoomUpdate.ROOM_PEER_COUNT_UPDATED)
}
