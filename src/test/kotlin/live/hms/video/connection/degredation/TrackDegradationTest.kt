package live.hms.video.connection.degredation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.DegradationRunState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackDegradationTest {

    /**
     * replay = 1, so the degradation reads the bundle emitted just before each tick.
     */
    private val stats = MutableSharedFlow<StatsBundle>(replay = 1)
    /**
     * One video in total; the loss threshold is 10 per tick, degrading needs 2 ticks of grace and
     * recovering 4.
     */
    private val degradation = TrackDegradation(
        object : IVideoTrackDegrader {
            override suspend fun setVideoCount(allowedCount: Int) {}
            override suspend fun getTotalVideos() = 1
        },
        stats, receivePacketLossThreshold = 10, maxTimer = 5000L, CoroutineScope(Dispatchers.Default),
        degradeGracePeriodSeconds = 2, recoverGracePeriodSeconds = 4, flowOf(null), {}, {}, SDKStore(),
    )

    /** The videos shown after each one-second tick, given the cumulative packet loss at each. */
    private fun shownFor(losses: List<Long>): List<Int> = runBlocking {
        // Sets the grace periods in ticks; its own ticks stay paused.
        degradation.getCurrentVideosWithDegradationEnabled(1000L) { DegradationRunState.PAUSED }
        // Each stats bundle is emitted before its tick, so every tick sees that tick's loss.
        val ticks = flow { losses.forEach { stats.emit(StatsBundle(it, emptyMap(), 0)); emit(Unit) } }
        // The scan seed (1, 1) is dropped after the map, so the result holds one entry per tick.
        CheckNetworkStateFlow(ticks, degradation).scan(CurrentVideosToDisplay(1, 1)) { videos, state ->
            degradation.computeVideosToDisplay(videos, state)
        }.map { it.numVideosToDisplay }.toList().drop(1).also { degradation.close() }
    }

    @Test
    fun lossAboveTheThresholdForTheGracePeriodDegradesAndRecoveryRestores() {
        // Losing 30 a tick degrades after two ticks of grace; 10 a tick is not above the threshold,
        // and four such ticks restore.
        assertEquals(listOf(1, 1, 1, 0, 0, 0, 0, 0, 1), shownFor(listOf(0, 30, 60, 90, 100, 110, 120, 130, 140)))
    }

    @Test
    fun aBadTickWhileRestoringStartsTheGraceOver() {
        // Per-tick losses are 30, 30, 30, 0, 0, 30, 0, 0, 0, 0, 0; the bad sixth tick restarts the
        // wait, so 1 returns only at the last tick.
        assertEquals(listOf(1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1), shownFor(listOf(30, 60, 90, 90, 90, 120, 120, 120, 120, 120, 120)))
    }
}
