package live.hms.video.connection.degredation

/**
 * Base of every stats entry a [StatsBundle] carries: tracks, connections and the peer.
 */
abstract class WebrtcStats
