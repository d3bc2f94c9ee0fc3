package live.hms.video.connection.degredation

import kotlinx.coroutines.flow.SharedFlow

/**
 * Wraps and provides events for the different connection stats produced by the underlying Webrtc Engine.
 *
 * Subscribe to [flow] to receive the stats bundles.
 *
 */
interface PacketStatistics {

    /**
     * Shared among all collectors; each one receives the bundles emitted while it is collecting.
     */
    val flow:SharedFlow<StatsBundle>

}
