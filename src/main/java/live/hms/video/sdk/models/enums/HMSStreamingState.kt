/*
 * Streaming states; unlike recording, there are no paused or resumed states.
 */
package live.hms.video.sdk.models.enums

enum class HMSStreamingState {
    NONE, STARTING, STARTED, STOPPED, FAILED
}
