/*
 * Turns a WebRTC video frame into an Android ARGB_8888 bitmap. convertToBitmap converts the
 * frame's buffer to I420 and passes it to convertI420ToArgb, which uses libyuv to write packed
 * four-byte pixels into a direct buffer and copies them into a new bitmap. The bitmap may then be
 * rotated through a matrix. The I420 buffer is released in a finally block, and any exception is
 * logged and turned into a null result.
 */
package live.hms.video.utils

import android.graphics.Bitmap
import android.graphics.Matrix

import org.webrtc.VideoFrame

import io.github.crow_misia.libyuv.RowStride
import io.github.crow_misia.libyuv.Yuv

import java.nio.ByteBuffer

class VideoFrameToBitmapConverter {
    companion object {
        private const val TAG = "VideoFrameToBitmapConverter"

        /**
         * Converts a VideoFrame to a Bitmap.
         *
         * @param videoFrame The VideoFrame to convert.
         * @param applyRotation If true, applies rotation based on videoFrame.rotation. Default is true.
         * @return A Bitmap representation of the VideoFrame, or null if conversion fails.
         */
        fun convertToBitmap(videoFrame: VideoFrame, applyRotation: Boolean = true): Bitmap? {
            // A null I420 buffer returns before the try, so release is only called on a buffer
            // that exists.
            val i420Buffer = videoFrame.buffer.toI420() ?: return null
            return try {
                // With applyRotation false the rotation is forced to 0, which keeps the frame's
                // unrotated orientation.
                val rotation = if (applyRotation) videoFrame.rotation else 0
                val rawBitmap = convertI420ToArgb(i420Buffer)
                if (applyRotation && rotation != 0) {
                    rotateBitmap(rawBitmap, rotation)
                } else {
                    rawBitmap
                }
            } catch (e: Exception) {
                HMSLogger.e(TAG, "Error converting VideoFrame to Bitmap", e)
                null
            } finally {
                // Released on both success and failure; on success the pixels have already been
                // copied into the bitmap.
                i420Buffer.release()
            }
        }

        /**
         * Converts an I420 buffer to an ARGB Bitmap.
         */
        private fun convertI420ToArgb(i420Buffer: VideoFrame.I420Buffer): Bitmap {
            val width = i420Buffer.width
            val height = i420Buffer.height
            
            val srcY = i420Buffer.dataY
            val srcU = i420Buffer.dataU
            val srcV = i420Buffer.dataV
            
            val srcStrideY = RowStride(i420Buffer.strideY)
            val srcStrideU = RowStride(i420Buffer.strideU)
            val srcStrideV = RowStride(i420Buffer.strideV)
            
            val srcOffsetY = 0
            val srcOffsetU = 0
            val srcOffsetV = 0

            // Four bytes per pixel with no row padding; for example, 640x480 gives 1,228,800 bytes
            // and a row stride of 2,560.
            val dstARGB = ByteBuffer.allocateDirect(width * height * 4)
            val dstStrideARGB = RowStride(width * 4)
            val dstOffsetARGB = 0

            // U and V planes are passed swapped so the output byte order matches Bitmap's RGBA memory layout
            Yuv.convertI420ToARGB(
                srcY = srcY,
                srcStrideY = srcStrideY,
                srcOffsetY = srcOffsetY,
                srcU = srcV,
                srcStrideU = srcStrideV,
                srcOffsetU = srcOffsetV,
                srcV = srcU,
                srcStrideV = srcStrideU,
                srcOffsetV = srcOffsetU,
                dstARGB = dstARGB,
                dstStrideARGB = dstStrideARGB,
                dstOffsetARGB = dstOffsetARGB,
                width = width,
                height = height
            )

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The buffer holds exactly width*height*4 bytes, which matches the bitmap's pixel
            // data.
            bitmap.copyPixelsFromBuffer(dstARGB)
            return bitmap
        }

        private fun rotateBitmap(bitmap: Bitmap, rotationDegrees: Int): Bitmap {
            if (rotationDegrees == 0) return bitmap
            val matrix = Matrix()
            matrix.postRotate(rotationDegrees.toFloat())
            // Produces a new bitmap sized to fit the rotated image, so 90 or 270 degrees swap
            // width and height; the true flag turns on filtering.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        private fun getByteArrayFromByteBuffer(byteBuffer: ByteBuffer): ByteArray {
            // Copies the bytes between position and limit, and the relative get advances the
            // buffer's position to its limit.
            val bytesArray = ByteArray(byteBuffer.remaining())
            byteBuffer[bytesArray, 0, bytesArray.size]
            return bytesArray
        }
    }
}
