/*
 * Builds WebRTC ICE server entries: STUN entries from URLs alone, TURN entries that also carry a
 * username and password, and a default list holding one STUN server.
 */
package live.hms.video.factories

import live.hms.video.utils.HMSLogger
import org.webrtc.PeerConnection

object IceCandidateFactory {

    private const val TAG = "IceCandidateFactory"

    fun makeStunServer(urls: List<String>): PeerConnection.IceServer {
        HMSLogger.d(TAG, "Building stun server with urls=$urls")
        return PeerConnection.IceServer.builder(urls).createIceServer()
    }

    fun makeTurnServer(urls: List<String>, username: String, password: String): PeerConnection.IceServer {
        HMSLogger.d(TAG, "Building turn server with urls=$urls")
        return PeerConnection.IceServer.builder(urls).apply {
            setUsername(username)
            setPassword(password)
        }.createIceServer()
    }

    /**
     * Initialised once, on first access to the object, so every reader gets the same list
     * instance.
     */
    val DEFAULT_ICE_SERVERS = listOf(
        makeStunServer(listOf("stun:stun.stunprotocol.org:3478"))
    )
}
