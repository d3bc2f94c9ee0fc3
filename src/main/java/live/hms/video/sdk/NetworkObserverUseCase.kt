/*
 * Turns each stats bundle's packet totals and losses into a network quality and sends it, with the
 * local peer, to the one registered observer. addNetworkObserver starts collecting at once only if
 * the peer has joined; otherwise startNetworkObserver must be called later. close cancels the
 * collection and replaces the scope so the use case can be started again.
 */
package live.hms.video.sdk

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow

import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.stats.quality.HMSNetworkObserver
import live.hms.video.connection.stats.quality.HMSNetworkQuality
import live.hms.video.connection.stats.quality.NetworkQualityCalculator
import live.hms.video.sdk.models.HMSPeer

internal class NetworkObserverUseCase(
    val statsFlow: SharedFlow<StatsBundle>,
    val store: SDKStore,
    private val hasJoined: () -> Boolean
): Closeable {

    val networkQualityCalculator by lazy {
        NetworkQualityCalculator()
    }

    /**
     * Adding a new observer replaces this one; a collection already running keeps sending to the
     * observer it captured.
     */
    private var networkObserver: HMSNetworkObserver? = null
    private var networkObserverScope = CoroutineScope(SupervisorJob())
    private var qualityObserverJob: Job? = null

    fun addNetworkObserver(observer: HMSNetworkObserver) {
        this.networkObserver = observer
        if (hasJoined()) {
            startNetworkObserver()
        }
    }

    fun startNetworkObserver() {
        // Nothing is launched while no observer is set.
        networkObserver?.let {
            // Cancelling the old job first leaves at most one collection running.
            qualityObserverJob?.cancel()
            qualityObserverJob = networkObserverScope.launch {
                statsFlow.collect { packets ->
                    val totalPackets = packets.totalPackets
                    val packetsLost = packets.packetLoss

                    val quality =
                        networkQualityCalculator.calculateNetworkQuality(totalPackets, packetsLost)
                    it.onNetworkQuality(
                        HMSNetworkQuality(
                            quality
                        ), store.localPeer as HMSPeer
                    )
                }
            }
        }
    }

    override fun close() {
        qualityObserverJob?.cancel()
        networkObserverScope.cancel()
        this.networkObserver = null

        // A cancelled scope cannot launch anything new, so a fresh one is made for later starts.
        networkObserverScope = CoroutineScope(SupervisorJob())
    }
}
