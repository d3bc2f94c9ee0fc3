/*
 * Callbacks through which the transport reports notifications, track changes, state changes and
 * errors to its owner.
 */
package live.hms.video.transport

import com.google.gson.JsonObject
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.transport.models.TransportState

internal interface ITransportObserver {
    fun onNotification(message: JsonObject)
    fun onTrackAdd(track: HMSTrack)
    fun onTrackRemove(track: HMSTrack)
    /**
     * error defaults to null, so ordinary state changes omit it.
     */
    fun onStateChange(state: TransportState, error: HMSException? = null)
    fun onNonFatalError(error: HMSException)
    fun onStopScreenshare()

    fun onTrackMuteChange(localTrack: HMSLocalTrack)
}
