package live.hms.video.transport

import live.hms.video.media.tracks.HMSLocalTrack

/**
 * Tells the observer that a published local video track changed (e.g. its mute).
 */
internal class VideoLocalUpdateHandler(private val observer: ITransportObserver) : (HMSLocalTrack) -> Unit {
    /**
     * Every update, whatever changed on the track, is reported as a mute change with the same
     * track passed through.
     */
    override fun invoke(track: HMSLocalTrack) {
        observer.onTrackMuteChange(track)
    }
}
