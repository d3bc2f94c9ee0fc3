package live.hms.video.connection.degredation

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.DegradationRunState
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.utils.HMSLogger

/**
 * Client-side subscribe degradation. Once a tick, the packet loss of the latest [StatsBundle] is
 * judged ([CheckNetworkStateFlow]): a loss above [threshold] for the degrade grace period takes
 * one video away from those shown, a loss within it for the recover grace period gives one back
 * ([computeVideosToDisplay]). On every tick, and on every track whose sink is added or removed,
 * [videoTrackDegrader] is told how many videos may be shown.
 */
class TrackDegradation internal constructor(
    internal val videoTrackDegrader: IVideoTrackDegrader,
    internal val packetStatistics: SharedFlow<StatsBundle>,
    receivePacketLossThreshold: Int,
    private val maxTimer: Long,
    private val scope: CoroutineScope,
    private val degradeGracePeriodSeconds: Int,
    private val recoverGracePeriodSeconds: Int,
    private val trackStatus: Flow<CentralTrackStatus.TrackInfo?>,
    private val indicateSubscribeDegradationActive: (Boolean) -> Unit,
    internal val fireUpdates: (List<SDKUpdate>) -> Unit,
    store: SDKStore,
) : Closeable {

    internal val TAG = "TrackDegradation"

    /**
     * The state of the degradation state machine; each tick moves it on.
     */
    sealed class DegradationState {
        /**
         * The grace counts ticks down; it has ended at zero or below.
         */
        data class ConsideringDegrade(val gracePeriodInTicks: Int) : DegradationState() {
            fun hasGraceEnded() = gracePeriodInTicks <= 0
        }

        data class Restoring(val gracePeriodInTicks: Int) : DegradationState() {
            fun hasGraceEnded() = gracePeriodInTicks <= 0
        }

        object INVALID : DegradationState()

        object STANDBY : DegradationState()
    }

    internal val threshold = receivePacketLossThreshold
    internal var currentStreamState: DegradationState = DegradationState.STANDBY
    internal var currentPacketLoss = 0L

    /** Grace periods in ticks, set when the ticks start. */
    internal var initialDegradationTick = 0
        private set
    internal var initialRestorationTick = 0
        private set

    private var job: Job? = null

    /**
     * Starts the ticks, every [tickMillis] (at most maxTimer) while [runState] is RUNNING, and
     * returns; [close] stops them.
     */
    internal suspend fun getCurrentVideosWithDegradationEnabled(tickMillis: Long, runState: () -> DegradationRunState) {
        // The tick is capped at maxTimer.
        val tick = minOf(tickMillis, maxTimer)
        // Integer division: a 5 s grace at 1000 ms ticks is 5 ticks, 2.5 s is 2, and a tick longer
        // than the grace gives 0, so the grace ends at once.
        initialDegradationTick = (degradeGracePeriodSeconds * 1000L / tick).toInt()
        initialRestorationTick = (recoverGracePeriodSeconds * 1000L / tick).toInt()
        // Read once here; later sink changes are corrected in setVideoCount below.
        val totalVideos = videoTrackDegrader.getTotalVideos()
        val ticks = flow {
            while (true) {
                delay(tick)
                // While not RUNNING no tick is emitted, so the state machine and its graces stand
                // still.
                if (runState() == DegradationRunState.RUNNING) emit(Unit)
            }
        }
        val videosToDisplay = CheckNetworkStateFlow(ticks, this)
            .scan(CurrentVideosToDisplay(totalVideos, totalVideos)) { current, state ->
                computeVideosToDisplay(current, state)
            }
        job = scope.launch {
            combine(videosToDisplay, trackStatus, ::combineTotalDegradationInfo).collect { info ->
                val videos = info.videosToDisplay
                // Degradation is active while fewer videos are shown than the maximum.
                indicateSubscribeDegradationActive(videos.numVideosToDisplay < videos.maxVideosToDisplay)
                // A sink added (or removed) since the tick is one video more (or fewer) to show.
                videoTrackDegrader.setVideoCount(videos.numVideosToDisplay + videoTrackDegrader.getTotalVideos() - videos.maxVideosToDisplay)
            }
        }
    }

    /** One video fewer, down to none. */
    internal fun degrade(videos: CurrentVideosToDisplay): CurrentVideosToDisplay {
        HMSLogger.d(TAG, "Degrading from $videos")
        // Taking the minimum first keeps a count above the maximum from staying above it. E.g. 3
        // of 3 gives 2, and 0 stays 0.
        return videos.copy(numVideosToDisplay = (minOf(videos.numVideosToDisplay, videos.maxVideosToDisplay) - 1).coerceAtLeast(0))
    }

    /** One video more, up to all of them. */
    internal fun restore(videos: CurrentVideosToDisplay): CurrentVideosToDisplay {
        HMSLogger.d(TAG, "Restoring from $videos")
        // E.g. 2 of 3 gives 3, and 3 of 3 stays 3.
        return videos.copy(numVideosToDisplay = (videos.numVideosToDisplay + 1).coerceAtMost(videos.maxVideosToDisplay))
    }

    override fun close() {
        // Stops the collecting job and with it the ticks, which run only inside that job.
        job?.cancel()
    }
}
