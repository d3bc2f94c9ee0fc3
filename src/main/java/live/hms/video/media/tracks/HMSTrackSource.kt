/*
 * String constants naming a track's origin; HMSTrack defaults to REGULAR.
 */
package live.hms.video.media.tracks

object HMSTrackSource {
    const val REGULAR = "regular"
    const val SCREEN = "screen"
    const val PLUGIN = "plugin"
}
