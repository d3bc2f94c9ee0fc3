package live.hms.video.utils

/**
 * Values are const, so callers inline them when they compile.
 */
object HMSFieldTrials {
    // place to disable any kind of field trials

    /**
     * Disable automatic detection for Tracks not observed / rendered in view layer.
     */
    const val DisableVideoAutoSubscribe = true
}
