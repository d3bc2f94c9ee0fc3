package live.hms.video.connection

import java.nio.ByteBuffer
import live.hms.video.utils.HMSLogger
import org.webrtc.DataChannel

/**
 * Wraps a native data channel that carries text: each text message received goes to [observer],
 * and [send] writes one. [metadata] tags the log lines, e.g. with the connection role.
 */
class HMSDataChannel(
    private val nativeChannel: DataChannel,
    private val observer: Observer,
    private val metadata: String,
) {
    companion object {
        private const val TAG = "HMSDataChannel"
    }

    interface Observer {
        fun onMessage(value: String)
    }

    /**
     * Read once, at construction.
     */
    val label: String = nativeChannel.label()

    init {
        nativeChannel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}

            override fun onStateChange() {
                HMSLogger.d(TAG, "[$metadata] label=$label state=${nativeChannel.state()}")
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                // Only text is expected on these channels; binary messages are dropped.
                if (buffer.binary) {
                    HMSLogger.w(TAG, "[$metadata] label=$label ignoring binary message")
                    return
                }
                // Copies the bytes left in the buffer and moves its position to the end.
                val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                observer.onMessage(String(bytes, Charsets.UTF_8))
            }
        })
    }

    fun send(message: String): Boolean {
        HMSLogger.v(TAG, "[$metadata] label=$label send: $message")
        // Sent as text (binary false), UTF-8 encoded, the same form onMessage decodes. Returns the
        // native result.
        return nativeChannel.send(DataChannel.Buffer(ByteBuffer.wrap(message.toByteArray(Charsets.UTF_8)), false))
    }

    fun close() {
        // The observer is dropped first, so no message reaches the observer during or after close.
        nativeChannel.unregisterObserver()
        nativeChannel.close()
    }
}
