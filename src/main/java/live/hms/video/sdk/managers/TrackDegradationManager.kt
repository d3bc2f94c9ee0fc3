/*
 * Starts and stops client-side subscribe degradation for the session, using the subscribe
 * degradation parameters and feature flags held in the store. onJoin reads the parameters and
 * hands them to executeTrackDegradationParameters. That method first closes any earlier run. It
 * then builds a TrackDegradation on a new coroutine scope, fed by the stats flow and the central
 * track status emitter. The run state set from outside is read back through a function reference,
 * so the degradation sees later changes. close() tears down the current degradation and cancels
 * its scope.
 */
package live.hms.video.sdk.managers

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

import live.hms.video.connection.degredation.CurrentVideosToDisplay
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.SubscribeVideoTrackDegrader
import live.hms.video.connection.degredation.TrackDegradation
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.exceptionSurfacer

/* this class needs to be started via onJoin */
/* it responds to:
* - new stats received in flow
* - a new peer/track add/remove reported by the central track status */
internal class TrackDegradationManager(
    private val store: SDKStore,
    private val flow: SharedFlow<StatsBundle>,
    private val centralTrackStatus: CentralTrackStatus,
    private val fireUpdates: (List<SDKUpdate>) -> Unit,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator,
    private val indicateSubscribeDegradationActive: (Boolean) -> Unit,
) : Closeable {

    /**
     * Set inside the coroutine only after getCurrentVideosWithDegradationEnabled returns, so it
     * stays null while that call is running; during that time close() relies on cancelling scope.
     */
    private var trackDegradation: TrackDegradation? = null
    private var scope: CoroutineScope? = null
    private var previousParams: SubscribeDegradationParams? = null
    private val TAG = TrackDegradationManager::class.simpleName!!
    /**
     * Starts as RUNNING and is only changed through setDegradationRunState; each read through
     * getDegradationRunningState returns the latest value.
     */
    private var degradationRunState: DegradationRunState =
        DegradationRunState.RUNNING


    fun setDegradationRunState(state: DegradationRunState) {
        degradationRunState = state
    }

    data class TotalDegradationInfo(val videosToDisplay: CurrentVideosToDisplay, val latestTrackInfo: CentralTrackStatus.TrackInfo?)
    data class CurrentDegradedInfo(val pastDegradationInfo: TotalDegradationInfo? = null, val lastProcessedTrackId: Long? = null, val slotDelta: Int)

    /**
     * Calling this again restarts degradation with whatever parameters the store holds now,
     * because the next method closes the earlier run first.
     */
    fun onJoin() {
        val params = store.getSubscribeDegradationParams()
        executeTrackDegradationParameters(params)
    }

    private fun executeTrackDegradationParameters(degradationParams: SubscribeDegradationParams?) {
        // Stops the earlier degradation and its scope before a new one is built, so two runs never
        // share the stats flow.
        close()
        if (allowClientSideSubscribeDegradation(degradationParams)) {
            // Never returns here in practice, since a null value already fails the check above; it
            // only lets the compiler treat the parameters as non-null below.
            degradationParams ?: return
            HMSLogger.d(
                TAG,
                "Received degradation params, starting track degradation $degradationParams"
            )
            // A fresh scope is made on each start, because close() cancels the old one and a
            // cancelled scope cannot launch again.
            val scope = CoroutineScope(
                Dispatchers.Default
            )
            scope.launch(exceptionSurfacer(TAG)) {
                val degradation = TrackDegradation(
                    videoTrackDegrader = SubscribeVideoTrackDegrader(
                        sdkStore = store,
                        fireUpdates = fireUpdates,
                        centralTrackStatus = centralTrackStatus,
                        subscribeDegradationAnalyticsGenerator = subscribeDegradationAnalyticsGenerator
                    ),
                    flow,
                    receivePacketLossThreshold = degradationParams.packetLossThreshold,
                    maxTimer = 5000L,
                    scope,
                    degradeGracePeriodSeconds = degradationParams.degradeGracePeriodSeconds.toInt(),
                    recoverGracePeriodSeconds = degradationParams.recoverGracePeriodSeconds.toInt(),
                    merge(flowOf(null), centralTrackStatus.emitter),
                    indicateSubscribeDegradationActive = indicateSubscribeDegradationActive,
                    fireUpdates = fireUpdates,
                    store = store
                )

                // Passing the getter rather than its current value lets later calls to
                // setDegradationRunState reach the running degradation.
                degradation.getCurrentVideosWithDegradationEnabled(
                    1000L, ::getDegradationRunningState
                )

                trackDegradation = degradation
            }
            // Stored right after launch, before the coroutine body may have run, so an early
            // close() still cancels it.
            this.scope = scope

        } else {
            HMSLogger.d(TAG, "Params were null or invalid: $degradationParams")
        }
    }

    /**
     * Client-side degradation runs only when the parameters are valid and server-side degradation
     * is not enabled. For example, valid parameters with null feature flags give null != true,
     * which is true, so it runs. With the server-side flag enabled it does not run.
     */
    private fun allowClientSideSubscribeDegradation(degradationParams: SubscribeDegradationParams?) =
        degradationParams?.isValid() == true && store.getFeatureFlags()?.isFeatureEnabled(
            Features.SERVER_SIDE_SUBSCRIBE_DEGRADATION
        ) != true

    /**
     * Does nothing before the first start. The fields are not cleared, so a repeated call closes
     * and cancels the same objects again.
     */
    override fun close() {
        trackDegradation?.close()
        scope?.cancel()
    }

    /** Fetches the degradation running state */
    fun getDegradationRunningState() : DegradationRunState = degradationRunState
}
