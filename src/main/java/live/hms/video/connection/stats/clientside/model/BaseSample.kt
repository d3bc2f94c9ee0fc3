/*
 * Shared contract for stats samples, each of which carries a Long timestamp.
 */
package live.hms.video.connection.stats.clientside.model

interface BaseSample{
    val timestamp: Long
}
