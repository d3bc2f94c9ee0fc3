package live.hms.video.transport

import live.hms.video.media.tracks.HMSLocalTrack

/**
 * Tells the observer that a published local audio track changed (e.g. its mute).
 */
internal class AudioLocalUpdateHandler(private val observer: ITransportObserver) : (HMSLocalTrack) -> Unit {
    override fun invoke(track: HMSLocalTrack) {
        // Every change is reported as a mute change. Nothing else about the track is checked.
        observer.onTrackMuteChange(track)
    }
}
