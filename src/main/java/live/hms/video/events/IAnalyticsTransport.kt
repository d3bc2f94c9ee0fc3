/*
 * Receives each event that AnalyticsEventsService drains during flush.
 */
package live.hms.video.events

interface IAnalyticsTransport {
    fun event(event: AnalyticsEvent)
}
