package live.hms.video.sdk.managers

/**
 * Run state for degradation work.
 */
internal enum class DegradationRunState {
    /**
     * This code should execute normally
     */
    RUNNING,

    /**
     * This code shouldn't execute anymore
     */
    PAUSED,
}
