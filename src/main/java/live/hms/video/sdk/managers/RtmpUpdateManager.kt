/*
 * Applies RTMP streaming start and stop notifications to the room in the shared store and reports
 * one RTMP room update. Each notification replaces the room's streaming state with a new object,
 * carrying over from the previous state the timestamp it does not set. Without a room, nothing is
 * written and an empty list is returned.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.HMSRtmpStreamingState
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

internal class RtmpUpdateManager(override val store: SDKStore) :
    IManager<HMSNotifications.RtmpUpdatedNotification> {
    override fun manage(params: HMSNotifications.RtmpUpdatedNotification): List<SDKUpdate> {
        when (val room = store.room) {
            null -> return emptyList()
            else -> {
                when (params) {
                    is HMSNotifications.RtmpUpdatedNotification.Start -> {
                        // A restart keeps the last stoppedAt next to the new startedAt. If there
                        // was no earlier state, stoppedAt is null.
                        room.rtmpHMSRtmpStreamingState = HMSRtmpStreamingState(
                            true,
                            params.error?.toHmsException(),
                            params.startedAt,
                            room.rtmpHMSRtmpStreamingState?.stoppedAt
                        )
                    }
                    is HMSNotifications.RtmpUpdatedNotification.Stop -> {
                        // Stop keeps the earlier startedAt, so both ends of the last session stay
                        // readable.
                        room.rtmpHMSRtmpStreamingState = HMSRtmpStreamingState(
                            false,
                            params.error?.toHmsException(),
                            room.rtmpHMSRtmpStreamingState?.startedAt,
                            params.stoppedAt
                        )
                    }
                }
            }
        }

        // The same single update is returned for both Start and Stop.
        return listOf(SDKUpdate.Room(HMSRoomUpdate.RTMP_STREAMING_STATE_UPDATED))
    }
}
