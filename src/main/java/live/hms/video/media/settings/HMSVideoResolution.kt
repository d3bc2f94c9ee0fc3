package live.hms.video.media.settings

import androidx.annotation.IntRange

/**
 * Width and height of a video feed.
 */
data class HMSVideoResolution(
    @IntRange(from = 1)
    var width: Int,
    @IntRange(from = 1)
    var height: Int
)
