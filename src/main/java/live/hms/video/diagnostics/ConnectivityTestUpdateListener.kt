/*
 * Turns room events from the diagnostic test room into updates on the shared `HMSDiagnostics`
 * result. After joining, it starts collecting stats and schedules leaving the room once
 * `timeInMillis` has passed on `diagnostics.handler`. Every error is added to `result.errors`, but
 * only a terminal error finishes the test early. On reconnect it folds the CQS gathered so far
 * into the average. Callbacks for room, peer, message, role-change and track-state requests do
 * nothing.
 */
package live.hms.video.diagnostics

import androidx.core.os.HandlerCompat
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.utils.HMSLogger

class ConnectivityTestUpdateListener(
    private val diagnostics: HMSDiagnostics,
    private val timeInMillis: Long
) : HMSUpdateListener {
    override fun onJoin(room: HMSRoom) {
        HMSLogger.d("HMSDiagnostic", "Joined Diagnostic room")
        // Each report replaces the last, so `mediaServerReport.stats` always holds only the newest
        // cumulative snapshot.
        diagnostics.delegate.addStatsObserver(object : HMSStatsObserver {
            override fun onRTCStats(rtcStats: HMSRTCStatsReport) {
                HMSLogger.d("HMSDiagnostic", "Cumulative stats: $rtcStats")
                diagnostics.result.mediaServerReport.stats = rtcStats
            }
        })
        // Leave the test room once the requested test duration has elapsed
        HandlerCompat.postDelayed(diagnostics.handler, {
            // Posted with `diagnostics` as the token, so this pending leave can be cancelled by
            // removing the handler's callbacks for that token.
            diagnostics.leaveConnectivityTestRoom()
        }, diagnostics, timeInMillis)
    }

    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}

    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        HMSLogger.d("HMSDiagnostic", "onTrackUpdate :: $type track :: $track")
    }

    override fun onError(error: HMSException) {
        HMSLogger.e("HMSDiagnostic", "error :: ${error.message}")
        diagnostics.result.errors.add(error)
        // A non-terminal error is only recorded, and the test keeps running until the scheduled
        // leave.
        if (error.isTerminal) {
            HMSLogger.e("HMSDiagnostic", "Terminal error received. Completing the test")
            diagnostics.handleTestCompletion()
        }
    }

    override fun onMessageReceived(message: HMSMessage) {}

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}

    override fun onReconnecting(error: HMSException) {
        HMSLogger.e("HMSDiagnostic", "onReconnecting")
        // Pending CQS must be added before the average is recomputed, or the average would leave
        // out the latest samples.
        diagnostics.addPendingCQSTillNow()
        diagnostics.updateAverageCQSInResult()
    }

    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {}
}
