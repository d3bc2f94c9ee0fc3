/*
 * Keeps track of which received tracks are currently degraded and reports to the analytics sink
 * when each degradation ends. Repeated calls to event drive a per-track state machine held in a
 * concurrent map of start time and sample count. An entry is removed and a restoration is reported
 * when its track recovers, when the track is removed, or when the call ends. Flushing the sink
 * either runs in the background or, at call end, suspends until it completes.
 */
package live.hms.video.connection.degredation

import android.util.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import live.hms.video.events.IDegradationAnalytics
import live.hms.video.sdk.managers.local.muteonphonecall.TrackStatus
import live.hms.video.utils.HMSCoroutineScope

class SubscribeDegradationAnalyticsGenerator(private val report: IDegradationAnalytics) :
    TrackStatus {

    private val TAG: String = "AnEvent"
    /**
     * Holds only tracks that are currently degraded, keyed by track id; absence means the track is
     * fine or unknown.
     */
    private val degradedTracks = ConcurrentHashMap<String, DegradationEvent>()

    suspend fun onCallEnded(time: Long = System.currentTimeMillis()) {
        Log.d(TAG, "Call ended")
        degradedTracks.forEach {
            // Every still-open degradation is reported with isHidden set, unlike the recovery path
            // in event.
            removeAndReportIfRequired(time, it.key, isHidden = true)
        }
        degradedTracks.clear()

        // The caller resumes only after report.flush returns on the Default dispatcher.
        flushBlocking()
    }

    fun trackRemoved(hmsTrackId: String, time: Long = System.currentTimeMillis()) {
        Log.d(TAG, "Track removed $hmsTrackId")
        removeAndReportIfRequired(time, hmsTrackId, true)
    }

    private suspend fun flushBlocking() = withContext(Dispatchers.Default) {
        Log.d(TAG, "Flush blocking")
        report.flush()
        Log.d(TAG, "Flush blocking complete")
    }

    /**
     * Returns at once; report.flush runs later on HMSCoroutineScope.
     */
    fun flush() {
        HMSCoroutineScope.launch {
            Log.d(TAG, "Flush")
            report.flush()
        }
    }

    /**
     * Reports only if the track had an entry; the map's atomic remove means one degradation is
     * never reported twice. Count is converted as seconds to milliseconds, e.g. 5 becomes 5000.
     */
    private fun removeAndReportIfRequired(eventTime: Long, trackId: String, isHidden: Boolean) {
        degradedTracks.remove(trackId)?.also { degradation ->
            report.restoration(
                eventTime,
                trackId,
                degradation.eventStartTime,
                TimeUnit.SECONDS.toMillis(degradation.count),
                isHidden,
            )
        }
    }

    /**
     * Each degraded sample adds one to count, e.g. degraded, degraded, then fine reports a
     * restoration with 2000 ms.
     */
    fun event(eventTime: Long, isDegraded: Boolean, trackId: String) {
        Log.d(TAG, "Size: ${degradedTracks.size}, KnownTrack: ${degradedTracks.containsKey(trackId)}, isDegraded: $isDegraded")
        when {
            // New bad track
            !degradedTracks.containsKey(trackId) && isDegraded -> {
                degradedTracks[trackId] = DegradationEvent(eventTime, 1)
                Log.d(TAG, "Size after adding: ${degradedTracks.size}")
            }
            // Bad -> Okay
            degradedTracks.containsKey(trackId) && isDegraded.not() -> {
                // Logged before removal, so the size still includes this track.
                Log.d(TAG, "Size after removing: ${degradedTracks.size}")
                removeAndReportIfRequired(eventTime, trackId, isHidden = false)
            }
            // bad -> bad
            degradedTracks.containsKey(trackId) -> degradedTracks[trackId]?.also { degradation ->
                degradedTracks[trackId] = degradation.copy(count = degradation.count + 1)
                Log.d(TAG, "Size after updating: ${degradedTracks.size}")
            }
            // okay -> okay
            else -> Unit
        }
    }

    /**
     * Only removals matter; an entry appears only when event reports the track degraded.
     */
    override suspend fun trackStatusChanged(trackId: String, added: Boolean) {
        if (!added) {
            // track removed
            trackRemoved(trackId)
        }
    }
}
