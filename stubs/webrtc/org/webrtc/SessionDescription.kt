// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}
