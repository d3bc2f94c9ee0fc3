// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

data class Size(val width: Int, val height: Int)
