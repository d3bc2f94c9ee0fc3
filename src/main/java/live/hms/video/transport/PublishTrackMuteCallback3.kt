package live.hms.video.transport

import live.hms.video.media.tracks.HMSLocalTrack

/**
 * Returns the same bound callback as publishTrackMuteCallback2 on the same observer.
 */
internal fun HMSTransport.publishTrackMuteCallback3(): (HMSLocalTrack) -> Unit{
    return observer::onTrackMuteChange
}
