package live.hms.video.media.tracks

/**
 * Marks a class that stays open for subclassing.
 */
annotation class OpenClass
