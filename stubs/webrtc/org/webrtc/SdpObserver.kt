// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)

    fun onSetSuccess()

    fun onCreateFailure(error: String)

    fun onSetFailure(error: String)
}
