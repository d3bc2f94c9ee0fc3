// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import java.nio.ByteBuffer

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int

        fun toI420(): I420Buffer?

        fun retain()

        fun release()
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }
}

/** A black I420 picture, what the stand-in's camera delivers. It holds no reference count. */
internal class BlankI420Buffer(override val width: Int, override val height: Int) : VideoFrame.I420Buffer {
    override val strideY = width
    override val strideU = (width + 1) / 2
    override val strideV = strideU
    override val dataY: ByteBuffer = filled(strideY * height, 16)
    override val dataU: ByteBuffer = filled(strideU * ((height + 1) / 2), 128)
    override val dataV: ByteBuffer = filled(strideV * ((height + 1) / 2), 128)

    override fun toI420(): VideoFrame.I420Buffer = this

    override fun retain() {}

    override fun release() {}

    private fun filled(size: Int, value: Int): ByteBuffer =
        ByteBuffer.wrap(ByteArray(size) { value.toByte() })
}
