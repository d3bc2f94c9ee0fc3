/*
 * Turns a cold stream of Unit ticks into degradation states: each collection subscribes upstream
 * anew, and every tick updates and re-emits the shared TrackDegradation state through
 * CheckNetworkStateCollector.
 */
package live.hms.video.connection.degredation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import live.hms.video.connection.degredation.TrackDegradation.DegradationState

class CheckNetworkStateFlow(private val upstream: Flow<Unit>, private val degradation: TrackDegradation) :
    Flow<DegradationState> {
    override suspend fun collect(collector: FlowCollector<DegradationState>) {
        // Map every upstream tick to the next degradation state
        upstream.collect(CheckNetworkStateCollector(collector, degradation))
    }

}
