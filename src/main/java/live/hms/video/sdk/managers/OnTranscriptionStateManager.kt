/*
 * Keeps the room's list of transcription states current from signal updates, with one entry per
 * transcription mode. Each update either creates the entry for its mode or updates the existing
 * one, then reports a TRANSCRIPTIONS_UPDATED room update.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications.OnTranscriptionUpdate
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.Transcriptions
import live.hms.video.sdk.models.enums.HMSRoomUpdate

/**
 * Maintains the state of transcription
 */
internal class OnTranscriptionStateManager(override val store: SDKStore) : IManager<OnTranscriptionUpdate> {

    override fun manage(params: OnTranscriptionUpdate): List<SDKUpdate> {
        val updates = arrayListOf<SDKUpdate>()
        // If the store has no room yet, nothing is recorded and the returned list is empty.
        store.getRoom()?.let { room ->
            addTranscriptionToRoom(room, params)
            updates.add(SDKUpdate.Room(HMSRoomUpdate.TRANSCRIPTIONS_UPDATED))
        }

        return updates
    }

    private fun addTranscriptionToRoom(room: HMSRoom, params: OnTranscriptionUpdate) {

        // Entries are matched by mode, so a second update for the same mode changes the existing
        // entry instead of adding a duplicate.
        val transcription = room.get_transcriptions().firstOrNull { params.mode == it.mode }
        if(transcription == null) {
            // For a mode not seen before, a new Transcriptions object is filled from this update
            // and appended.
            room.get_transcriptions().add(Transcriptions().apply { update(params) })
        } else {
            transcription.update(params)
        }
    }
}
