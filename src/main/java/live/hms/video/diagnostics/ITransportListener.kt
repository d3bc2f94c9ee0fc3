/*
 * Callback contract for the stages of a transport connection, from fetching init through
 * WebSocket, ICE and media steps to completion or error. The `isPublish` flag tells the publish
 * connection apart from the subscribe one.
 */
package live.hms.video.diagnostics

import org.webrtc.CandidatePairChangeEvent
import org.webrtc.IceCandidate
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack

internal interface ITransportListener {
    fun onInitFetched()
    fun onWebSocketConnected(websocketUrl: String)
    fun onICEConnected(isPublish: Boolean)
    fun onIceCandidate(candidate: IceCandidate, isPublish: Boolean)
    fun onMediaCaptured()
    fun onMediaPublished()
    fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?, isPublish: Boolean)
    fun onNetworkQuality(quality: Int)
    fun onCompleted()
    fun onRTCTrackAdded(track: HMSTrack)
    fun onError(error: HMSException)
}
