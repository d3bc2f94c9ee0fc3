/*
 * Publish-side averages and totals that each publish sample adds to BaseSample.
 */
package live.hms.video.connection.stats.clientside.model

interface PublishBaseSamples: BaseSample {
    val avgRoundTripTimeMs: Int
    val avgJitterMs: Float
    val totalPacketsLost: Long
    val avgBitrateBps: Long
    val avgAvailableOutgoingBitrateBps: Long
}
