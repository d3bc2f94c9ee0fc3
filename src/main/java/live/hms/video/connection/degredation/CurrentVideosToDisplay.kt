package live.hms.video.connection.degredation

/**
 * Groups the maximum and the current number of videos to display.
 */

data class CurrentVideosToDisplay(val maxVideosToDisplay: Int, val numVideosToDisplay: Int)
