/*
 * Identifiers that per-track analytics share: track id, SSRC and source.
 */
package live.hms.video.connection.stats.clientside.model

interface TrackAnalytics {
    val trackId: String
    val ssrc: String
    val source: String
}
