/*
 * Alias for an argument-less suspending action that returns a Boolean.
 */
package live.hms.video.transport

typealias Task = suspend () -> Boolean
