package live.hms.video.utils

/**
 * The operating system the layout request reports for the app.
 */
enum class HMSAgentOs {
    /**
     * The only constant, so every layout request reports Android.
     */
    ANDROID
}
