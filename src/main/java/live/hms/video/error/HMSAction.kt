package live.hms.video.error

/**
 * What a pending transport callback or a video plugin was doing when it failed.
 */
enum class HMSAction {
    Publish,
    Unpublish,
    RestartIce,
    /**
     * Its name is the action string of the 7xxx plugin errors.
     */
    VIDEO_PLUGINS
}
