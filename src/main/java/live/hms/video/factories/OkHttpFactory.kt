/*
 * Owns one shared OkHttp client and opens WebSockets on it for a given URI, with a listener the
 * caller supplies. The client retries failed connections, follows redirects, has 11-second
 * timeouts and pings every 12 seconds.
 */
package live.hms.video.factories

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

object OkHttpFactory {

    /**
     * In seconds; OkHttp pings the WebSocket at this interval and fails the socket if no pong
     * comes back.
     */
    private const val PING_INTERVAL: Long = 12
    private const val CONNECT_TIMEOUT: Long = 11
    private const val READ_TIMEOUT: Long = 11
    private const val WRITE_TIMEOUT: Long = 11

    val client = makeClient()

    private fun makeClient() = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .pingInterval(PING_INTERVAL, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .build()


    fun makeWebSocket(uri:String, listener: WebSocketListener): WebSocket {
        val request = Request.Builder()
            .url(uri)
            .build()
        return client.newWebSocket(request, listener)
    }
}
