package live.hms.video.transport

import live.hms.video.media.tracks.HMSLocalTrack

/**
 * Returns the same bound callback as publishAudioTrackMuteCallback on the same observer.
 */
internal fun HMSTransport.publishVideoTrackMuteCallback(): (HMSLocalTrack) -> Unit{
    // Video mute changes reach onTrackMuteChange by the same path as audio ones.
    return observer::onTrackMuteChange
}
