// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import java.nio.ByteBuffer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Carries its messages over a WebSocket to the other end. The URL comes from the remote
 * description's `a=x-datachannel:<ws-url>` line; with no such line the channel opens and sends
 * nowhere. Text frames arrive as non-binary buffers, binary frames as binary ones.
 */
class DataChannel internal constructor(private val label: String, private val id: Int) {
    class Init {
        var protocol = ""
    }

    class Buffer(val data: ByteBuffer, val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)

        fun onStateChange()

        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile
    private var observer: Observer? = null

    @Volatile
    private var state = State.CONNECTING

    @Volatile
    private var socket: WebSocket? = null

    fun id(): Int = id

    fun label(): String = label

    fun state(): State = state

    /**
     * Always 0 in this stub, unlike WebRTC, which reports the bytes queued and not yet sent.
     */
    fun bufferedAmount(): Long = 0

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun unregisterObserver() {
        observer = null
    }

    /** While the socket is still connecting, okhttp holds the message until it opens. */
    fun send(buffer: Buffer): Boolean {
        if (state == State.CLOSING || state == State.CLOSED) return false
        val ws = socket ?: return state == State.OPEN
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
        return if (buffer.binary) ws.send(bytes.toByteString()) else ws.send(String(bytes, Charsets.UTF_8))
    }

    fun close() {
        socket?.close(1000, null)
        changeState(State.CLOSED)
    }

    fun dispose() {
        close()
    }

    /** Called once the remote description is known; [url] is its x-datachannel URL, if any. */
    @Synchronized
    internal fun connect(url: String?) {
        if (state != State.CONNECTING || socket != null) return
        if (url == null) {
            changeState(State.OPEN)
            return
        }
        socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                changeState(State.OPEN)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                observer?.onMessage(Buffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                observer?.onMessage(Buffer(bytes.asByteBuffer(), true))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                changeState(State.CLOSED)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                changeState(State.CLOSED)
            }
        })
    }

    @Synchronized
    private fun changeState(newState: State) {
        if (state == newState || state == State.CLOSED) return
        state = newState
        observer?.onStateChange()
    }

    companion object {
        private val client by lazy { OkHttpClient() }
    }
}
