package live.hms.video.connection

import org.webrtc.PeerConnection

/**
 * Events common to the publish and the subscribe connection.
 */
interface IConnectionObserver {

    /**
     * Suspends; the connections launch it on HMSCoroutineScope rather than calling it inside the
     * engine callback.
     */
    suspend fun onIceConnectionChange(newState: PeerConnection.IceConnectionState)
}
