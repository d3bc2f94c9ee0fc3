/*
 * Lifecycle states of a recording, from none through stopped or failed.
 */
package live.hms.video.sdk.models.enums

enum class HMSRecordingState {
    NONE, STARTING, STARTED, PAUSED, RESUMED, STOPPED, FAILED
}
