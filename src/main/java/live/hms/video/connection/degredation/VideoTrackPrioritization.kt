/*
 * Orders active remote video tracks so screenshare tracks come before all others, and higher peer
 * role priority comes first within each group. The sort method takes tracks from the supplied
 * function and pairs each with its screenshare flag and its peer's priority from SDKStore. It then
 * sorts them with trackComparator and returns the bare tracks.
 */
package live.hms.video.connection.degredation

import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore

class VideoTrackPrioritization(private val getAllActiveVideoTracks: () -> Collection<HMSRemoteVideoTrack>) {
    data class TrackSorting(val id : String, val isScreenshare : Boolean, val priority : Int, val track: HMSRemoteVideoTrack)

    // Screenshare tracks come first, then tracks by descending role priority.
    val trackComparator = Comparator<TrackSorting>{ o1, o2 ->
        if(o1.isScreenshare && o2.isScreenshare) {
            // Subtraction gives descending order: priorities 3 and 1 yield 1 - 3 = -2, so the
            // priority-3 track sorts first.
            o2.priority - o1.priority
        } else if(o1.isScreenshare) {
            -1
        } else if(o2.isScreenshare) {
            1
        } else {
            o2.priority - o1.priority
        }

    }

    fun sortAddedVideoTracksByPriority(sdkStore: SDKStore): List<HMSRemoteVideoTrack> {
        val tracks = getAllActiveVideoTracks()

        return tracks.map {
            TrackSorting(it.trackId, isScreenshareTrack(it), getTrackRolePriority(sdkStore, it), it)
        }.sortedWith(trackComparator).map { it.track }
    }

    private fun isScreenshareTrack(track: HMSTrack) = track.source == "screen"

    private fun getTrackRolePriority(sdkStore: SDKStore, track: HMSTrack): Int {
        // A track with no known peer or no role gets priority 0, so it sorts after tracks with
        // positive priorities.
        return sdkStore.getPeerByTrackId(track.trackId).let { peer ->
            peer?.hmsRole?.priority ?: 0
        }
    }
}
