/*
 * Streams PCM audio from a WAV raw resource in fixed 10 ms chunks. loadUrl opens the resource,
 * skips its header and sizes the chunk, readNext10ms copies one chunk per call into a caller's
 * buffer, and close ends reading. All three share the stream and isStarted under one lock, so
 * reads return data only after a successful loadUrl. start and stop do nothing.
 */
package live.hms.video.media.capturers

import android.content.Context
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import live.hms.video.utils.HMSLogger

class HMSWavCapturer(
    val context: Context,
    private val sampleRate: Int,
    private val numChannels: Int = 1,
    private val bitsPerSample: Int = 16
) : HMSCapturer {

    private val TAG = "HMSWavCapturer"
    private var fileInputStream: InputStream? = null
    /**
     * Chunk size in bytes, -1 until loadUrl computes it.
     */
    private var bytesPer10ms = -1
    val isStarted = AtomicBoolean(false)
    private val lock = Object()

    fun loadUrl(rawRes: Int) {
        synchronized(lock) {
            HMSLogger.d(TAG, "loadUrl")
            isStarted.set(false)
            runCatching { fileInputStream?.close() }

            fileInputStream = context.resources.openRawResource(rawRes)
            isStarted.set(true)

            // Skip the 44-byte WAV header.
            val WAV_HEADER_SIZE = 44L
            val skipped = checkNotNull(
                fileInputStream?.skip(WAV_HEADER_SIZE)
            ) { "Failed to open raw resource for resource id: $rawRes" }

            // A short skip means the stream ended inside the header, and clearing isStarted before
            // throwing keeps later reads returning false.
            if (skipped < WAV_HEADER_SIZE) {
                isStarted.set(false)
                HMSLogger.e(TAG, "Invalid or corrupt WAV file (header too short).")
                throw IllegalArgumentException("Invalid or corrupt WAV file: header too short")
            }

            // Calculate how many bytes represent a 10ms chunk
            bytesPer10ms = (sampleRate * (bitsPerSample / 8) * numChannels * 10) / 1000
            // For example, 48000 Hz, 16-bit mono gives 48000*2*1*10/1000 = 960 bytes. Fewer than 8
            // bits per sample makes bitsPerSample/8 zero.
            if (bytesPer10ms <= 0) {
                isStarted.set(false)
                HMSLogger.e(TAG, "Invalid WAV file: bytesPer10ms <= 0")
                throw IllegalStateException("Invalid WAV file: bytesPer10ms <= 0")
            }

            HMSLogger.d(TAG, "WAV file loaded successfully.")
        }
    }

    /**
     * Returns true only when a full chunk was copied. The buffer is cleared and then flipped, so a
     * chunk is readable from position 0 up to bytesPer10ms. Its capacity must be at least
     * bytesPer10ms for the put to fit.
     */
    fun readNext10ms(destBuffer: ByteBuffer): Boolean {
        synchronized(lock) {
            if (isStarted.get()) {
                // We produce a chunk only if not at end of file
                destBuffer.order(ByteOrder.LITTLE_ENDIAN)
                destBuffer.clear()

                // Read up to one 10ms chunk
                // maximum capacity might be bigger than bytesPer10ms, so we only fill as needed
                val tempBytes = ByteArray(bytesPer10ms)
                fileInputStream?.let { stream ->
                    val bytesRead = stream.read(tempBytes, 0, bytesPer10ms)

                    // A partial last chunk is dropped, not padded, and reads stay off until
                    // loadUrl runs again.
                    if (bytesRead < bytesPer10ms) {
                        // we have reached EOF or partial chunk at the end
                        HMSLogger.d(TAG, "End of WAV file reached.")
                        isStarted.set(false)
                        return false
                    }

                    // Put bytes into the destBuffer
                    destBuffer.put(tempBytes)
                    destBuffer.flip() // prepare for read
                    return true
                }
                return false
            } else {
                HMSLogger.e(TAG, "WAV file not loaded.")
                return false
            }
        }
    }

    /**
     * After this, reads return false until loadUrl opens a new stream.
     */
    fun close() {
        synchronized(lock) {
            HMSLogger.d(TAG, "close")
            isStarted.set(false)
            runCatching { fileInputStream?.close() }
        }
    }

    override fun start() {}

    override fun stop() {}

    override fun dispose() {
        super.dispose()
    }
}
