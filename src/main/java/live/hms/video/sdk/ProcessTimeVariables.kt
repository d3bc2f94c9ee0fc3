/*
 * Process-wide mutable timing counters, with and without ML, starting at zero.
 */
package live.hms.video.sdk

object ProcessTimeVariables {
    var timeTakenWithML = 0L
    var timeTakenWithoutML = 0L
}
