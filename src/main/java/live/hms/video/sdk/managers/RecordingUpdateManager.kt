/*
 * Turns recording start and stop notifications into changes on the room held in the shared store,
 * plus one room update event naming which recording state changed. manage picks the started flag
 * and timestamp from the notification subtype and passes them to setRecordingStateOnRoom, which
 * replaces the room's browser or server recording state. With no room in the store, nothing is
 * changed and no update is returned.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSBrowserRecordingState
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.HMSServerRecordingState
import live.hms.video.sdk.models.RecordingType
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

internal class RecordingUpdateManager(override val store: SDKStore) :
    IManager<HMSNotifications.RecordingStateChangeNotification> {
    override fun manage(params: HMSNotifications.RecordingStateChangeNotification): List<SDKUpdate> {
        return when (params) {
            is HMSNotifications.RecordingStateChangeNotification.Start -> {
                setRecordingStateOnRoom(
                    params.type, true, params.startedAt, params.error
                )
            }
            is HMSNotifications.RecordingStateChangeNotification.Stop -> {
                setRecordingStateOnRoom(
                    params.type, false, params.stoppedAt, params.error
                )
            }
        }
    }


    private fun setRecordingStateOnRoom(
        type: RecordingType,
        started: Boolean,
        timeOccurred: Long?,
        error: HMSNotifications.ServerError?
    ): List<SDKUpdate> {
        // With no room yet, the notification is dropped and an empty list is returned, so callers
        // get no event.
        val room: HMSRoom = store.room ?: return emptyList()

        val hmsRoomUpdate = when (type) {
            RecordingType.BROWSER -> {
                // Each call builds a new state object, and only the timestamp for this event is
                // replaced. For example, a start at 100 followed by a stop at 200 leaves startedAt
                // 100 and stoppedAt 200. With no earlier state, the other timestamp is null.
                room.browserRecordingState =
                    HMSBrowserRecordingState(
                        started,
                        error?.toHmsException(),
                        when (started) {
                            true -> timeOccurred
                            false -> room.browserRecordingState?.startedAt
                        },
                        when (started) {
                            true -> room.browserRecordingState?.stoppedAt
                            false -> timeOccurred
                        },
                    )
                HMSRoomUpdate.BROWSER_RECORDING_STATE_UPDATED
            }
            RecordingType.SFU -> {
                // Server recording state keeps only one time, overwritten on every start or stop.
                // The started flag tells whether it is a start or a stop time. A null error gives
                // a null exception.
                room.serverRecordingState =
                    HMSServerRecordingState(
                        started,
                        error?.toHmsException(),
                        timeOccurred
                    )
                HMSRoomUpdate.SERVER_RECORDING_STATE_UPDATED
            }
        }

        // Exactly one update is returned, and its kind matches the recording type that was
        // written.
        return listOf(SDKUpdate.Room(hmsRoomUpdate))
    }
}
