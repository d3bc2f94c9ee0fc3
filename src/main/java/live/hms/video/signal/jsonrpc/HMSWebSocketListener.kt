package live.hms.video.signal.jsonrpc

import live.hms.video.utils.HMSLogger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Base of the signalling socket listener: logs each socket event; subclasses call super first and
 * then handle the event.
 */
abstract class HMSWebSocketListener : WebSocketListener() {

    companion object {
        private const val TAG = "HMSWebSocketListener"
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        HMSLogger.d(TAG, "onOpen: $response")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Only the length is logged, never the message text.
        HMSLogger.v(TAG, "onMessage: [size=${text.length}]")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        HMSLogger.d(TAG, "onClosed: code=$code reason=$reason")
    }

    /**
     * response is null when the failure happened before any HTTP reply.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        HMSLogger.e(TAG, "onFailure: response=$response", t)
    }
}
