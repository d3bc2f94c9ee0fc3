/*
 * Forwards each stats bundle from a shared flow to one registered stats observer, converting
 * bundles into observer events with track, peer and local-peer lookups from the SDK store.
 * Registering starts collection at once only if the join check passes; otherwise
 * startStatsObserver must be called later. Each start replaces the previous collection job. close
 * stops collection and clears the observer.
 */
package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.stats.HMSStatsObserver
import java.io.Closeable

class RtcStatsObserverUseCase (
    private val statsFlow: SharedFlow<StatsBundle>,
    val store: SDKStore,
    private val hasJoined: () -> Boolean
    ) : Closeable {

        private var statsObserver: HMSStatsObserver? = null
        private var statsObserverScope: CoroutineScope = CoroutineScope(SupervisorJob())
        private var statsObserverJob: Job? = null

        fun addStatsObserver(observer: HMSStatsObserver) {
            statsObserver = observer
            if (hasJoined()) {
                startStatsObserver()
            }
        }

        fun startStatsObserver() {
            // With no observer registered, nothing is launched.
            val nullCheckedObserver = statsObserver ?: return
            statsObserverJob?.cancel() // Need to cancel the job that was registered previously
            statsObserverJob = statsObserverScope.launch {
                // A new converter per job, so each restart begins with a fresh instance.
                val bundleToStats = BundleToStatsObserver()
                // Collecting a SharedFlow never completes on its own; this job runs until
                // cancelled.
                statsFlow.collect { statsBundle ->
                    bundleToStats
                        .convertBundleToStatsObserverEvents(statsBundle, nullCheckedObserver,
                            { trackId ->  store.getTrackById(trackId) },
                            { trackId -> store.getPeerByTrackId(trackId) },
                            { store.localPeer }
                        )
                }
            }
        }

       override fun close() {
           statsObserverJob?.cancel()
           statsObserver = null
           statsObserverScope.cancel()
           // A cancelled scope launches nothing, so a new one lets later add or start calls work
           // after close.
           statsObserverScope = CoroutineScope(SupervisorJob())
        }
    }
