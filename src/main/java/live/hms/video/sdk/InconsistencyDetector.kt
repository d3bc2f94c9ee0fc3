/*
 * Periodically checks the store for entries with nothing matching them: RTC tracks with no track
 * metadata or no peer, and track metadata with no RTC track or no peer. Each entry gets a
 * five-second grace period from its recorded time. Each problem found is logged as a warning and
 * sent as its own analytics event. start schedules the check at a fixed delay, and the check
 * cancels itself after its first pass that finds anything. stop cancels the schedule and clears
 * it, which allows a later start to schedule a new one.
 */
package live.hms.video.sdk

import java.util.concurrent.ScheduledFuture

import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.cInconsistencyDetectBufferDelayTimeUnit

/*

    An InconsistencyDetector detects inconsistencies in store maps and fires an event.
    It runs periodically and iterates over store hashmaps for inconsistencies.
 */
internal class InconsistencyDetector(
    private val analyticsService: AnalyticsEventsService,
    private val store: SDKStore
) {
    /**
     * Holds the scheduled check while it runs. It stays non-null after the check cancels itself at
     * 114, so start without force keeps being ignored until stop is called.
     */
    private var task: ScheduledFuture<*>? = null


    /**
     * Store counts attached to every reported error, read again on each call so they match the
     * store at that moment.
     */
    private fun getInconsistencyParams() = hashMapOf<String, Any>(
        "trackStatesInfo.count" to store.countTracksMetadata,
        "tracksToProcess.count" to store.countTracks,
        "room.peers.count" to store.countPeers
    )

    /**
     * The event is added to the queue and the queue is flushed straight away, so each event is
     * sent as it is found.
     */
    private fun fireInconsistencyEvent(error: HMSException) {
        val event = AnalyticsEventFactory.consistency(error)
        analyticsService.queue(event).flush()
    }

    /**
     * Iterates over store hashmap entries and detects any inconsistencies
     * older than 5 seconds. Each one found is logged and reported.
     * If found anything, returns true
     */
    private fun checkForInconsistency(): Boolean {
        // Every entry in both passes is judged against this one instant.
        val now = System.currentTimeMillis()
        val inconsistencies = mutableListOf<HMSException>()
        // First pass, seen from the RTC track side.
        store.forEachTrackWithTime { track: HMSTrack, time: Long ->
            val trackData = store.getTrackDataById(track.trackId)
            val hasTrackData = store.hasTrackMetadataFor(track.trackId)
            val peer = store.getPeerByTrackId(track.trackId)
            // The check only flags an entry once it is more than 5000 ms old. For example, with
            // time=10_000, now=15_000 is not flagged but now=15_001 is.
            if (now > time + 5_000 && !hasTrackData) {
                val error = ErrorFactory.GenericErrors.TrackMetadataMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find track metadata for track=${track}, peer=${peer}",
                    params = getInconsistencyParams()
                )
                inconsistencies.add(
                    error
                )
            }
            // This check is separate from the one above, so one track can produce two errors.
            if (now > time + 5_000 && peer == null) {
                val error = ErrorFactory.GenericErrors.PeerMetadataMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find peer for track=${track}, trackData=${trackData}",
                    params = getInconsistencyParams()
                )
                inconsistencies.add(error)
            }
        }

        // Second pass, seen from the track metadata side, keyed by peer id.
        store.forEachTrackDataWithTime { peerId, trackData, time ->
            val track = store.getTrackById(trackData.trackId)
            val peer = store.getPeerById(peerId)
            if (now > time + 5_000 && track == null) {
                val error = ErrorFactory.GenericErrors.RTCTrackMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find RTC Track for track-data=${trackData}, peer=${peer}",
                    params = getInconsistencyParams()
                )
                inconsistencies.add(
                    error
                )
            }
            // A peer missing on both sides is reported once by each pass, because errors are not
            // deduplicated.
            if (now > time + 5_000 && peer == null) {
                val error = ErrorFactory.GenericErrors.PeerMetadataMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find peer for track-data=${trackData}, track=${track}",
                    params = getInconsistencyParams()
                )
                inconsistencies.add(error)
            }
        }

        // This verbose line is written on every pass, even when nothing was found.
        HMSLogger.v(
            TAG,
            "checkForInconsistency: inconsistencies=${inconsistencies} stats=${getInconsistencyParams()}"
        )

        inconsistencies.forEach {
            HMSLogger.w(TAG, it.description)
            fireInconsistencyEvent(it)
        }

        // Returning true makes the scheduled check cancel itself.
        return inconsistencies.isNotEmpty()
    }

    fun start(force: Boolean = false) {
        if (task == null) {
            task = HMSCoroutineScope.scheduleWithFixedDelay(
                1000,
                cInconsistencyDetectBufferDelayTimeUnit
            ) {
                // Stop checking once an inconsistency has been reported
                if (checkForInconsistency()) {
                    // cancel(false) does not interrupt a check that is already running, and task
                    // is left set.
                    task?.cancel(false)
                }
            }
        } else if (force) {
            // stop clears task, so the nested start call schedules a new check.
            stop()
            start()
        } else {
            HMSLogger.w(TAG, "start: Ignoring this call as already an old task running")
        }
    }

    companion object {
        private const val TAG = "InconsistencyDetector"
    }

    fun stop() {
        task?.cancel(false)
        task = null
    }
}
