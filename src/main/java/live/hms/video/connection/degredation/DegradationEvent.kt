/*
 * Holds a start time and a count, both stored as Long.
 */
package live.hms.video.connection.degredation

data class DegradationEvent(val eventStartTime: Long, val count: Long)
