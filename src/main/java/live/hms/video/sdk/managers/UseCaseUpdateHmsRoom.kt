/*
 * Merges a server room snapshot into the room held by the store and reports what changed.
 * updateHmsRoom first reads the old running flags, name, peer count and room id, then overwrites
 * the recording and streaming states, start time and session id from the snapshot. It then
 * compares each old value with its new one and adds one room update per difference. If the
 * snapshot or the stored room is null, nothing is changed and an empty list is returned.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSBrowserRecordingState
import live.hms.video.sdk.models.HMSHLSStreamingState
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.HMSRtmpStreamingState
import live.hms.video.sdk.models.HMSServerRecordingState
import live.hms.video.sdk.models.HmsHlsRecordingState
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.utils.HMSLogger

class UseCaseUpdateHmsRoom {
    private val TAG = "UseCaseUpdateRecordingStreaming"

    fun updateHmsRoom(room: HMSNotifications.InitialRoom?,
                              store: SDKStore): List<SDKUpdate> {
        // Collects one SDKUpdate.Room per changed field, in the order of the checks below.
        val updates = arrayListOf<SDKUpdate>()
        val localRoom = store.getRoom()
        if (room != null && localRoom != null) {

            // startedAt and sessionId are overwritten every time but never produce an update.
            localRoom.startedAt = room.startedAt

            // A missing section anywhere on the path counts as disabled, so a snapshot with
            // recording null gives false here.
            val sfuEnabled = room.recording?.sfu?.enabled ?: false
            val beamEnabled = room.recording?.browser?.enabled ?: false
            val rtmpStreamingEnabled = room.streaming?.rtmp?.enabled ?: false
            val hlsStreamingEnabled = room.streaming?.hls?.enabled ?: false
            val hlsRecordingEnabled = room.recording?.hls?.enabled ?: false
            val hlsVariants = room.streaming?.hls?.variants
            val roomName = room.name
            val peerCount = room.peerCount
            val roomId = room.roomId

            // These old values must be read before the states are replaced below, or every
            // comparison would see the new values and report no change.
            val prevRec = localRoom.browserRecordingState?.running ?: false
            val prevStream = localRoom.rtmpHMSRtmpStreamingState?.running ?: false
            val prevServerRecording = localRoom.serverRecordingState?.running ?: false
            val prevHLSStreaming = localRoom.hlsStreamingState?.running ?: false
            val prevHlsRecordingState = localRoom.hlsRecordingState?.running == true
            val prevRoomName = localRoom.name
            val prevPeerCount = localRoom.peerCount
            val prevRoomId = localRoom.roomId

            // Each state is rebuilt from scratch, so fields not taken from the snapshot are reset
            // to the values passed here.
            localRoom.rtmpHMSRtmpStreamingState = HMSRtmpStreamingState(
                rtmpStreamingEnabled, null,
                room.streaming?.rtmp?.startedAt,
                room.streaming?.rtmp?.stoppedAt
            )

            localRoom.browserRecordingState = HMSBrowserRecordingState(
                beamEnabled, null,
                room.recording?.browser?.startedAt,
                room.recording?.browser?.stoppedAt
            )

            localRoom.serverRecordingState = HMSServerRecordingState(
                sfuEnabled, null,
                room.recording?.sfu?.startedAt
            )

            // Only the enabled flag is compared later, so a change in variants alone emits no
            // update.
            localRoom.hlsStreamingState = HMSHLSStreamingState(
                hlsStreamingEnabled,
                hlsVariants
            )
            localRoom.hlsRecordingState = HmsHlsRecordingState(room.recording?.hls)

            localRoom.sessionId = room.sessionId

            HMSLogger.v(TAG, "Set room values")

            // For example, prevRec false and beamEnabled true adds one
            // BROWSER_RECORDING_STATE_UPDATED; false and false adds nothing.
            if (prevRec != beamEnabled) {
                updates.add(
                    SDKUpdate.Room(HMSRoomUpdate.BROWSER_RECORDING_STATE_UPDATED)
                )
            }

            if (prevServerRecording != sfuEnabled) {
                updates.add(
                    SDKUpdate.Room(HMSRoomUpdate.SERVER_RECORDING_STATE_UPDATED)
                )
            }


            if (prevStream != rtmpStreamingEnabled)
                updates.add(
                    SDKUpdate.Room(HMSRoomUpdate.RTMP_STREAMING_STATE_UPDATED)
                )


            if (prevHLSStreaming != hlsStreamingEnabled) {
                updates.add(
                    SDKUpdate.Room(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED)
                )
            }


            // Unlike the states, room id, name and peer count are written back only when they
            // differ, through a fresh store.getRoom() lookup.
            if (prevRoomId != roomId) {
                updates.add(
                    SDKUpdate.Room(HMSRoomUpdate.ROOM_ID_UPDATED)
                )
                store.getRoom()?.roomId = roomId
            }

            if (prevRoomName != roomName) {
                updates.add(
                    SDKUpdate.Room(HMSRoomUpdate.ROOM_NAME_UPDATED)
                )
                store.getRoom()?.name = roomName
            }

            // For example, a count going from 3 to 5 adds one ROOM_PEER_COUNT_UPDATED and stores
            // 5.
            if (prevPeerCount != peerCount) {
                updates.add(
                    SDKUpdate.Room(HMSRoomUpdate.ROOM_PEER_COUNT_UPDATED)
                )
                store.getRoom()?.peerCount = peerCount
            }

            if (prevHlsRecordingState != hlsRecordingEnabled) {
                updates.add(
                    SDKUpdate.Room(HMSRoomUpdate.HLS_RECORDING_STATE_UPDATED)
                )
            }

        } else {
            // In this case the returned list is empty.
            HMSLogger.v(TAG, "Did NOT room values")
        }
        return updates
    }
}
