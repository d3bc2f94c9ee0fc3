// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

object Logging {
    enum class Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }
}
