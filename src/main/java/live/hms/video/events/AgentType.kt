package live.hms.video.events

/**
 * The framework the SDK runs inside, as FrameworkInfo reports it.
 */
enum class AgentType {
    /**
     * The only agent type; its name is what gets reported.
     */
    ANDROID_NATIVE
}
