/*
 * Closes the delegate's observers, managers and store, stops audio, then resets its join,
 * reconnect and listener state so no old session data remains.
 */
package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope

import live.hms.video.utils.HMSLogger

class SDKDelegateTearDownCoroutine(
    private val delegate: SDKDelegate
) : suspend CoroutineScope.()->Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        HMSLogger.d("SDKDelegate", "tearDownSDKDelegate")
        delegate.networkObserverUseCase.close()
        delegate.rtcStatsObserverUseCase.close()
        delegate.trackDegradationManager.close()
        delegate.subscribeDegradationAnalyticsGenerator.onCallEnded()
        delegate.inconsistencyDetector.stop()
        // The interactivity center is closed before the store is cleared, while the store still
        // refers to it.
        delegate.store.hmsInteractivityCenter?.close()
        delegate.store.clear()
        delegate.hmsAudioManager.stop()
        delegate.phoneCallMuting?.cancel()
        delegate.activeSpeakerManager.close()
        // Listeners are set to null so no callbacks reach the old app listeners after teardown.
        delegate.apply {
            hasJoined = false
            isReconnecting = false
            isPreviewListenerCalled = false
            hmsUpdateListener = null
            hmsPreviewListener = null
            errorListener = null
            audioObserver = null
            initConfig = null
            degradationActive.set(false)
            performanceMeasurement.close()
        }
    }
}
