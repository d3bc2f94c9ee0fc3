/*
 * Suspending calls that set an allowed video count and read the total.
 */
package live.hms.video.connection.degredation

interface IVideoTrackDegrader {

    suspend fun setVideoCount(allowedCount: Int)

    suspend fun getTotalVideos(): Int
}
