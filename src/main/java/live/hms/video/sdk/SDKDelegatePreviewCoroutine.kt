/*
 * Runs the preview step as a suspending block. It registers the preview listener, restarts the
 * low-speed warning job, connects the transport in preview retry mode and stores the init
 * response. It then runs a speed test that reports to the listener. Any HMSException is reported
 * to the listener and clears the stored room.
 */
package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.utils.HMSLogger

class SDKDelegatePreviewCoroutine(
    private val peer: HMSLocalPeer?,
    private val delegate: SDKDelegate,
    private val listener: HMSPreviewListener,
    private val config: HMSConfig
):suspend CoroutineScope.()->Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        // With no local peer, nothing starts and the listener gets no error; the failure only goes
        // to the log.
        if (peer == null) {
            HMSLogger.e("SDKDelegate", "Local Peer is null")
            return
        }
        try {
            delegate.hmsPreviewListener = listener
            // Cancelling the earlier warning job first keeps it from running beside the new one
            // when preview runs again.
            delegate.lowSpeedDuringPreviewEarlyWarning?.cancel()
            delegate.lowSpeedDuringPreviewEarlyWarning =
                scope.async(Dispatchers.Default, block = SDKDelegateLowSpeedWarningCoroutine(delegate))

            val initResponse = delegate.transportLayer.connect(
                this.config.authtoken,
                this.config.initEndpoint,
                peer.peerID,
                RetrySchedulerState.PREVIEW,
                delegate.performanceMeasurement,
            )
            delegate.initConfig = initResponse

            // The speed test reads networkHealth from the init response stored just above; if that
            // configuration is missing, null is passed.
            delegate.previewSpeedTestUseCase.speedTestAndNotify(
                this.config,
                delegate.initConfig?.serverConfiguration?.networkHealth,
                delegate.store,
                delegate.hmsPreviewListener,
                delegate.transportLayer.analyticsEventsService,
                SDKDelegateSpeedTestCallback(
                    delegate
                ),
            )
        } catch (e: HMSException) {
            // Failure is recorded as an unsuccessful preview measurement before the listener hears
            // of it.
            delegate.performanceMeasurement.firePreviewPerformanceMeasurementEvent(false)
            listener.onError(e)
            delegate.store.setRoom(null)
        }
    }
}
