/*
 * Tracks how long noise cancellation stays on and reports it as analytics. Join and role-change
 * calls feed noiseCancellationState, which keeps startTime nonzero while enabled, adds each
 * enabled period to duration, and sends a realtime event on each real transition. getReport closes
 * any open period before it builds a summary event. reset clears both fields for the next session.
 */
package live.hms.video.sdk

import android.util.Log
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.factories.noisecancellation.AvailabilityStatus
import live.hms.video.factories.noisecancellation.NoiseCancellationStatusChecker
import live.hms.video.media.settings.HMSTrackSettings

/**
 * Reporting Use Cases
 */
class NoiseCancellationReportingUseCase(
    private val hmsTrackSettings: HMSTrackSettings,
    private val ncStatusChecker: NoiseCancellationStatusChecker,
    private val sendRealtimeEvent: (AnalyticsEvent) -> Unit
) {
    private val TAG = "NCReportingUseCase"
    /**
     * Zero means noise cancellation is currently off; any other value is the time it was enabled,
     * in milliseconds.
     */
    private var startTime: Long = 0
    private var duration: Long = 0

    fun peerJoined(isWebrtcPeer: Boolean, hmsTrackSettings: HMSTrackSettings) {
        if(isWebrtcPeer && hmsTrackSettings.audioSettings?.enableNoiseCancellation == true) {
            Log.d(TAG, "Enabling noise cancellation from join")
            noiseCancellationState(true)
        }
    }

    fun noiseCancellationState(enabled: Boolean) {
        Log.d(TAG, "NC $enabled")
        // When noise cancellation is unavailable, nothing is tracked or sent.
        if(!(ncStatusChecker.isNoiseCancellationAvailable() == AvailabilityStatus.Available)) return

        // Ignore if we are re-enabling an already enabled state
        // or
        // Ignore if we are re-disabling an already disabled state
        if( (enabled && startTime != 0L) ||
            (!enabled && startTime == 0L)) {
            return
        }

        if(enabled) startTime = System.currentTimeMillis()
        else {
            // Example: enabled at 1000 and disabled at 4000 adds 3000 ms to duration.
            duration += System.currentTimeMillis() - startTime
            startTime = 0L
        }

        sendRealtimeEvent(AnalyticsEventFactory.noiseCancellationStats(enabled))
    }

    fun getReport(): AnalyticsEvent? {
        // Closes an open period so its time counts; if tracking is already off, this returns early
        // without sending an event.
        noiseCancellationState(false) // To ensure that the duration value is set to the proper value

        var event : AnalyticsEvent? = null
        // Returns null when no enabled time was accumulated.
        if(duration != 0L) {
            event = AnalyticsEventFactory.noiseCancellationStats(duration)
            Log.d(TAG, " Generating event $event")
        }

        return event
    }

    fun reset() {
        Log.d(TAG, "Resetting all values")
        startTime = 0L
        duration = 0L
    }

    fun localPeerRoleChanged(isWebrtcPeer: Boolean?, wasWebrtcPeer: Boolean?, joined: Boolean) {
        if(!isNcEnabledInTrackSettings() || !joined) {
            Log.d(TAG, "Local peer role changed, ignoring since NC is not enabled by default or join: $joined")
            return
        }

        Log.d(TAG, "Local peer role changed wasWebrtc: $wasWebrtcPeer, isWebrtc: $isWebrtcPeer")
        // Only a move into or out of a webrtc role toggles tracking; a null previous role counts
        // as not webrtc.
        if(isWebrtcPeer == true && wasWebrtcPeer != true) {
            noiseCancellationState(true)
        } else if(isWebrtcPeer == false && wasWebrtcPeer == true) {
            noiseCancellationState(false)
        }
    }

    private fun isNcEnabledInTrackSettings(): Boolean = hmsTrackSettings.audioSettings?.enableNoiseCancellation ?: false
}
