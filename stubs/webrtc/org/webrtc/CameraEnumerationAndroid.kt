// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import kotlin.math.abs

object CameraEnumerationAndroid {
    /** Framerates are in frames per second. */
    class CaptureFormat(val width: Int, val height: Int, val framerate: FramerateRange) {
        data class FramerateRange(val min: Int, val max: Int)

        override fun toString(): String = "${width}x$height@$framerate"
    }

    /** What every stand-in camera offers: these sizes, each at 15 and at 30 fps. */
    internal val supportedFormats: List<CaptureFormat> =
        listOf(Size(1280, 720), Size(640, 480), Size(640, 360), Size(320, 240)).flatMap { size ->
            listOf(15, 30).map { fps -> CaptureFormat(size.width, size.height, CaptureFormat.FramerateRange(fps, fps)) }
        }

    fun getClosestSupportedSize(supportedSizes: List<Size>, requestedWidth: Int, requestedHeight: Int): Size =
        supportedSizes.minBy { abs(requestedWidth - it.width) + abs(requestedHeight - it.height) }

    /**
     * Weighs max only; WebRTC's also weighs min.
     */
    fun getClosestSupportedFramerateRange(
        supportedFramerates: List<CaptureFormat.FramerateRange>,
        requestedFps: Int,
    ): CaptureFormat.FramerateRange = supportedFramerates.minBy { abs(requestedFps - it.max) }
}
