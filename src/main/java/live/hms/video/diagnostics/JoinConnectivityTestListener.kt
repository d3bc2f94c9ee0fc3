/*
 * Receives SDK room events for HMSDiagnostics while the connectivity test room is joined. Once
 * joined, it starts collecting RTC stats into the result and schedules leaving the room on
 * diagnostic.handler. Every error is added to the result, but only terminal errors end the test
 * early. A reconnect triggers the CQS bookkeeping on the diagnostic object. The remaining
 * callbacks are either logged or left empty.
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

internal class JoinConnectivityTestListener(private val diagnostic: HMSDiagnostics) : HMSUpdateListener {

    override fun onJoin(room: HMSRoom) {
        HMSLogger.d("HMSDiagnostic", "Joined Diagnostic room")
        diagnostic.delegate.addStatsObserver(object : HMSStatsObserver {
            override fun onRTCStats(rtcStats: HMSRTCStatsReport) {
                HMSLogger.d("HMSDiagnostic", "Cumulative stats: $rtcStats")
                // Each report replaces the previous one, so the result keeps only the most recent
                // stats received before the room is left.
                diagnostic.result.mediaServerReport.stats = rtcStats
            }
        })
        // 20 * 1000L is 20,000 ms, so the room is left 20 seconds after join. The diagnostic
        // object is passed as the token that tags this callback in the handler's queue.
        HandlerCompat.postDelayed(diagnostic.handler, {
            diagnostic.leaveConnectivityTestRoom()
        }, diagnostic, 20 * 1000L)

    }

    override fun onError(error: HMSException) {
        HMSLogger.e("HMSDiagnostic", "error :: ${error.message}")
        diagnostic.result.errors.add(error)
        // A non-terminal error is recorded but the test keeps running, so the scheduled leave
        // still decides when it ends.
        if(error.isTerminal) {
            // If the error is non-fixable by retries, close the test
            HMSLogger.e("HMSDiagnostic", "Terminal error received. Completing the test")
            diagnostic.handleTestCompletion()
        }
    }

    override fun onReconnecting(error: HMSException) {
        HMSLogger.e("HMSDiagnostic", "onReconnecting")
        // The pending CQS is added before the average in the result is updated, and the two calls
        // run in this order on each reconnect.
        diagnostic.addPendingCQSTillNow()
        diagnostic.updateAverageCQSInResult()
    }
    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) { /*NA*/ }

    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) { /*NA*/ }

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        HMSLogger.d("HMSDiagnostic", "onTrackUpdate :: $type")
    }

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) { /*NA*/ }

    override fun onMessageReceived(message: HMSMessage) { /*NA*/ }

    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) { /*NA*/ }
}
