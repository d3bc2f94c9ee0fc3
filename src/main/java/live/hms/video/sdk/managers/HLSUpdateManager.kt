/*
 * Folds an HLS state change notice into the store's room and reports whether recording or
 * streaming changed. Recording counts as running when either singleFilePerLayer or vod is set, and
 * its start time comes from the first variant. Streaming state is replaced or extended from the
 * notice's variants. Both are compared with values read before any change, and nothing happens
 * when the store has no room.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSHLSStreamingState
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HmsHlsRecordingState
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate

internal class HLSUpdateManager(override val store: SDKStore) :
    IManager<HMSNotifications.HLSStateChangeNotification> {

    override fun manage(params: HMSNotifications.HLSStateChangeNotification): List<SDKUpdate> {
        val room = store.room ?: return emptyList()

        val updateList = ArrayList<SDKUpdate>()

        val currentHlsRecordingState = room.hlsRecordingState
        val currentHlsStreamingState = room.hlsStreamingState

        val hlsRecordingStartedAt = params.variants?.getOrNull(0)?.startedAt

        val singleFilePerLayer = (params.hlsStartRecording?.singleFilePerLayer ?: false)
        val vod =  (params.hlsStartRecording?.vod ?: false)

        val recordingConfig = HMSHlsRecordingConfig(singleFilePerLayer, vod)
        val isRecordingRunning = singleFilePerLayer || vod

        val updatedHlsRecordingState = HmsHlsRecordingState(
            running = isRecordingRunning,
            startedAt = hlsRecordingStartedAt,
            hlsRecordingConfig = recordingConfig
        )
        // This fires only when the running flag differs and there was a prior state or recording
        // is now on. For example, no prior state with running false emits nothing and keeps the
        // state null. A change in config or start time alone is not stored.
        if (currentHlsRecordingState?.running != updatedHlsRecordingState.running
            && (currentHlsRecordingState != null || updatedHlsRecordingState.running == true)
        ) {
            updateList.add(SDKUpdate.Room(HMSRoomUpdate.HLS_RECORDING_STATE_UPDATED))
            room.hlsRecordingState = updatedHlsRecordingState
        }
        if (params.started) { // HLS Streaming started
            if (room.hlsStreamingState?.variants == null) {
                room.hlsStreamingState =
                    HMSHLSStreamingState(running = params.started, variants = params.variants)
            } else {
                // Incoming variants are appended to the existing list in place rather than
                // replacing it.
                val currentVariants = room.hlsStreamingState?.variants
                params.variants?.let { variantList ->
                    variantList.forEach {
                        if (currentVariants != null) {
                            currentVariants.add(it)
                        } else {
                            return@forEach
                        }
                    }
                }
                room.hlsStreamingState =
                    HMSHLSStreamingState(running = params.started, variants = currentVariants)

            }

        } else {
            room.hlsStreamingState = HMSHLSStreamingState(running = false, variants = null)

        }

        // This uses the same rule as recording, so a first notice that stops streaming with no
        // prior state produces no update.
        if (currentHlsStreamingState?.running != room.hlsStreamingState?.running
            && (currentHlsStreamingState != null || room.hlsStreamingState?.running == true)
        ) { // HLS Streaming state changed
            updateList.add(SDKUpdate.Room(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED))
        }
        return updateList
    }
}
