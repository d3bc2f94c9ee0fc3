// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

/**
 * Unlike the real class, only encodings.
 */
class RtpParameters internal constructor(val encodings: MutableList<Encoding>) {
    class Encoding(var rid: String?, var active: Boolean, var scaleResolutionDownBy: Double?) {
        var bitratePriority = 1.0
        var maxBitrateBps: Int? = null
        var maxFramerate: Int? = null

        override fun toString(): String =
            "Encoding(rid=$rid, active=$active, scaleResolutionDownBy=$scaleResolutionDownBy, " +
                "bitratePriority=$bitratePriority, maxBitrateBps=$maxBitrateBps, maxFramerate=$maxFramerate)"
    }
}
