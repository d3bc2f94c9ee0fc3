/*
 * Tracks which remote video tracks currently have a sink and broadcasts each sink change. A sink
 * change updates the map, emits a numbered TrackInfo on the shared flow, then notifies the
 * TrackStatus listener. The map can also be read for all active tracks.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.utils.HMSLogger

/**
 * Keeps the set of remote video tracks that have sinks attached, emits each
 * sink change on [emitter] and forwards it to [trackStatusChanged].
 */
internal class CentralTrackStatus(
        private val trackStatusChanged: TrackStatus,
        private val degradationActive: () -> Boolean
    ) :  Closeable {
    private val TAG = "CentralTrackStatus"

    data class TrackInfo(val track: HMSRemoteVideoTrack, val added: Boolean, val id: Long)

    /**
     * Keyed by trackId, so adding the same track twice keeps one entry and removing an absent one
     * does nothing.
     */
    private val videoTrackMap = ConcurrentHashMap<String, HMSRemoteVideoTrack>()
    val emitter = MutableSharedFlow<TrackInfo>()
    private var trackInfoNumber = 0L

    /**
     * Returns the degradation flag sampled before emitting, not after the listeners run.
     */
    suspend fun sinkAdded(added: Boolean, track: HMSRemoteVideoTrack) : Boolean {
        if (added) {
            videoTrackMap[track.trackId] = track
        } else {
            videoTrackMap.remove(track.trackId)
        }

        HMSLogger.d(TAG, "Emitting sink state")
        val isDegradationActive = degradationActive()
        // Ids start at 0 and grow by one per call, whether added or removed.
        val id = trackInfoNumber++
        val info = TrackInfo(track, added, id)
        // Without a buffer, emit suspends until every current subscriber has taken the value; with
        // no subscribers it returns at once.
        emitter.emit(info)

        trackStatusChanged.trackStatusChanged(track.trackId, added)
        HMSLogger.d(TAG, "Emitting status changed")

        return isDegradationActive
    }



    fun getAllActiveVideoTracks() : Collection<HMSRemoteVideoTrack> {
        // Returns the map's live values view, so later sink changes show through it.
        return videoTrackMap.values
    }

    /**
     * Only the map is cleared; the emitter and listener are left as they are.
     */
    override fun close() {
        videoTrackMap.clear()
    }
}
