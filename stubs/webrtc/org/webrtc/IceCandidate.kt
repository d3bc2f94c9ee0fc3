// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String) {
    override fun toString(): String = "$sdpMid:$sdpMLineIndex:$sdp"
}

class CandidatePairChangeEvent internal constructor(val local: IceCandidate, val remote: IceCandidate)
