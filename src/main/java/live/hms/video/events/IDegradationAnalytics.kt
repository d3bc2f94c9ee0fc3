/*
 * Contract for recording a track's restoration from degradation, then flushing.
 */
package live.hms.video.events

interface IDegradationAnalytics {
    fun restoration(eventTime: Long, trackId: String, degradedAt: Long, durationDegraded: Long, hidden: Boolean)
    fun flush()
}
