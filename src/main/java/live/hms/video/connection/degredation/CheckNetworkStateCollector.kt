package live.hms.video.connection.degredation

import kotlinx.coroutines.flow.FlowCollector

import live.hms.video.connection.degredation.TrackDegradation.DegradationState
import live.hms.video.utils.HMSLogger

/**
 * A collector that checks for new packet loss statistics coming in,
 * and determines the next [DegradationState] of the [TrackDegradation] SM based
 * on the results
 */
class CheckNetworkStateCollector<T>(
    private val downstream: FlowCollector<DegradationState>,
    private val degradation: TrackDegradation
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // With no statistics yet the loss counts as 0, so the delta this tick can come out
        // negative and never degrades.
        val updatedPacketLoss = degradation.packetStatistics.replayCache.lastOrNull()?.packetLoss ?: 0L
        // If the packet loss is within threshold, we consider it to be OK.
        val existingStreamState = degradation.currentStreamState

        // Packet loss is cumulative, so only the increase since the last tick is compared; e.g.
        // 130 now after 100 before gives 30.
        val lossInThisTick = (updatedPacketLoss) - degradation.currentPacketLoss
        // Strictly greater: a delta exactly equal to the threshold counts as healthy and moves
        // toward restoration.
        val degrade = (lossInThisTick) > degradation.threshold
        HMSLogger.d(
            degradation.TAG,
            "Degrade?: ${degrade} Loss: ${lossInThisTick} New loss: ${updatedPacketLoss} - Current Loss: ${degradation.currentPacketLoss} > threshold: ${degradation.threshold}"
        )
        if (degrade) {
            // consider degradation
            degradation.currentStreamState = when (existingStreamState) {
                is DegradationState.ConsideringDegrade -> {
                    // Once the grace has run out, the fresh period starts one tick short so a
                    // continuing loss acts again sooner.
                    if (existingStreamState.hasGraceEnded()) {
                        // grace period over, start a new one below the initial tick count
                        DegradationState.ConsideringDegrade(degradation.initialDegradationTick - 1)
                    } else {
                        existingStreamState.copy(gracePeriodInTicks = existingStreamState.gracePeriodInTicks - 1)
                    }
                }
                is DegradationState.Restoring -> {
                    // Any bad tick while restoring drops the restoration countdown and starts the
                    // full degrade grace period over.
                    DegradationState.ConsideringDegrade(degradation.initialDegradationTick)
                }
                DegradationState.INVALID -> {
                    // INVALID is terminal here: neither loss nor recovery ever moves out of it.
                    DegradationState.INVALID
                }
                DegradationState.STANDBY -> {
                    DegradationState.ConsideringDegrade(degradation.initialDegradationTick)
                }
            }

        } else {
            // consider restoration
            if (existingStreamState is DegradationState.ConsideringDegrade) {
                // Reset the degradation state to be restoring
                degradation.currentStreamState =
                    DegradationState.Restoring(degradation.initialRestorationTick)
            } else if (existingStreamState is DegradationState.Restoring) {
                // After a restoration fires, the countdown restarts so each further restore needs
                // another full run of healthy ticks.
                degradation.currentStreamState = if (existingStreamState.hasGraceEnded()) {
                    // emit restoration
                    DegradationState.Restoring(degradation.initialRestorationTick)
                } else {
                    existingStreamState.copy(gracePeriodInTicks = existingStreamState.gracePeriodInTicks - 1)
                }
            }
        }
        // Stored after the state change so the next tick measures its delta from this reading.
        degradation.currentPacketLoss = updatedPacketLoss
        // A state is emitted on every tick, even when it is unchanged.
        downstream.emit(degradation.currentStreamState)
    }

}
