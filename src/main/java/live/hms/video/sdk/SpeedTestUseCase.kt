/*
 * Runs the preview network speed test in a coroutine and reports the resulting quality score. The
 * test runs only when network health data exists and the config enables it. Scoring then sets the
 * local peer's network quality, notifies the preview listener on the main thread, and queues and
 * flushes an analytics event.
 */
package live.hms.video.sdk

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import live.hms.video.connection.stats.quality.HMSNetworkQuality
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.signal.init.NetworkHealth

internal class SpeedTestUseCase : Closeable {
    /**
     * Holds only the most recent launch, so close cancels just that job.
     */
    private var speedTestJob: Job? = null
    fun speedTestAndNotify(
        hmsConfig: HMSConfig,
        networkHealth: NetworkHealth?,
        store: SDKStore,
        hmsPreviewListener: HMSPreviewListener?,
        analyticsEventsService: AnalyticsEventsService,
        onComplete: () -> Unit,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ) {
        speedTestJob = scope.launch {
            run(hmsConfig, networkHealth, store, hmsPreviewListener, analyticsEventsService, onComplete)
        }
    }

    private suspend fun run(
        hmsConfig: HMSConfig,
        networkHealth: NetworkHealth?,
        store: SDKStore,
        hmsPreviewListener: HMSPreviewListener?,
        analyticsEventsService: AnalyticsEventsService,
        onComplete: () -> Unit
    ) {
        // Returning here skips onComplete entirely, so callers get no completion callback in this
        // case.
        if (networkHealth == null  || !hmsConfig.captureNetworkQualityInPreview) return

        val speedTest = SpeedTest()
        val kilobytesPerSecond = speedTest.getDownloadSpeedInKilobytesPerSecond(networkHealth)
        // Called after measuring but before scoring, so it runs even when no local peer exists.
        onComplete()
        val score = speedTest.getSpeedTestScore(kilobytesPerSecond, networkHealth.scoreMap)
        // Without a local peer, neither the listener update nor the analytics event is sent.
        val localPeer = store.getLocalPeer() ?: return
        localPeer.networkQuality = HMSNetworkQuality(score)
        withContext(Dispatchers.Main) {
            hmsPreviewListener?.onPeerUpdate(HMSPeerUpdate.NETWORK_QUALITY_UPDATED, localPeer)
        }
        analyticsEventsService.queue(AnalyticsEventFactory.networkQualityInPreviewResults(score, kilobytesPerSecond)).flush()
    }

    override fun close() {
        speedTestJob?.cancel()
    }
}
