/*
 * Returns the observer's mute-change handler as a plain function reference.
 */
package live.hms.video.transport

import live.hms.video.media.tracks.HMSLocalTrack

internal fun HMSTransport.publishAudioTrackMuteCallback(): (HMSLocalTrack) -> Unit{
    return observer::onTrackMuteChange
}
