/*
 * Wraps a downlink quality score as a plain Int; the data class supplies equality and copying.
 */
package live.hms.video.connection.stats.quality

data class HMSNetworkQuality(
    val downlinkQuality: Int,
) {
}
