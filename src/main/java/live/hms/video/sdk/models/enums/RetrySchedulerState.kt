/*
 * Two scheduler states, each carrying a display string in currentState.
 */
package live.hms.video.sdk.models.enums

enum class RetrySchedulerState(val currentState: String) {
    PREVIEW("Preview"),
    JOINED("Joined")
}
