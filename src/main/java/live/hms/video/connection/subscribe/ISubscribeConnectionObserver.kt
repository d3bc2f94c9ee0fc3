package live.hms.video.connection.subscribe

import live.hms.video.connection.IConnectionObserver
import live.hms.video.media.tracks.HMSTrack

/**
 * Receives subscribe-side events: remote tracks arriving and leaving, and the text messages of
 * the API data channel that are not replies to its own requests.
 */
interface ISubscribeConnectionObserver : IConnectionObserver {

    /**
     * Called with the message text as received; any parsing is up to the observer.
     */
    suspend fun onApiChannelMessage(message: String)

    suspend fun onTrackAdd(track: HMSTrack)

    suspend fun onTrackRemove(track: HMSTrack)
}
