// Stand-in for the conferencing service, on okhttp's MockWebServer. Its token is a plain sign-in
// stand-in (`room.role.user`, see Rooms.kt): no secrets, no checks beyond reading it.
package live.hms.video.stubs.server

import com.google.gson.JsonObject
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import live.hms.video.signal.init.IceServer
import live.hms.video.signal.init.InitConfig
import live.hms.video.signal.init.NetworkHealth
import live.hms.video.signal.init.RangeLimits
import live.hms.video.signal.init.RtcConfiguration
import live.hms.video.signal.init.ServerConfiguration
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stand-in for the conferencing service, on 127.0.0.1 at a free port (or the one given):
 * - `GET /init?token=..`: an InitConfig whose endpoint is `/ws` here; 401 for a token it can't read.
 * - `GET /layout` (Authorization: Bearer <token>): the room layout for the token's role.
 * - `POST /analytics`: an analytics event reported over HTTP (EventsApiClient.endpoint); see [receivedAnalytics].
 * - `GET /speedtest`: bytes for the preview's download speed test (config.networkHealth).
 * - `/ws?peer=..&token=..`: the JSON-RPC signalling; `/datachannel/<peer id>`: a peer's API data channel.
 * Rooms live in memory and relay between their peers for real.
 *
 * A test: `ConferenceServer().start()`, then `HMSConfig` with `initEndpoint = server.initUrl` and a
 * token from [token]; [layoutUrl] is the layout endpoint to hand in. [close] stops it.
 * Speech-to-text can't be had: a transcript reaches a room only when a test hands one to
 * [sendTranscript] (Streaming.kt).
 */
class ConferenceServer : Closeable {
    private val web = MockWebServer()
    internal val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "conference-stand-in").apply { isDaemon = true } }
    private val rooms = HashMap<String, Room>()

    /** Method to handler, for the signalling socket and the data channel; each feature adds its own. */
    internal val handlers = HashMap<String, Handler>().also { h ->
        coreHandlers(h)
        analyticsHandlers(h)
        peerListHandlers(h)
        streamingHandlers(h)
        sessionStoreHandlers(h)
        whiteboardHandlers(h)
        pollHandlers(h)
    }

    /** The analytics events received, read by [receivedAnalytics]. */
    internal val analytics = ArrayList<JsonObject>()

    private val base get() = "127.0.0.1:${web.port}"
    val initUrl get() = "http://$base/init"
    val layoutUrl get() = "http://$base/layout"
    val analyticsUrl get() = "http://$base/analytics"

    internal fun dataChannelUrl(peerId: String) = "ws://$base/datachannel/$peerId"

    fun start(port: Int = 0): ConferenceServer {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
        ticker.scheduleAtFixedRate({ synchronized(this) { rooms.values.forEach { it.sendActiveSpeakers() } } }, 1, 1, TimeUnit.SECONDS)
        return this
    }

    /** The ids of the rooms with peers in them. */
    fun rooms(): List<String> = synchronized(this) { rooms.filterValues { it.peers.isNotEmpty() }.keys.toList() }

    /** The peers in a room as the wire shows them: {peer_id, role, info: {name, data, user_id}, tracks}. */
    fun peers(room: String): List<JsonObject> = synchronized(this) { rooms[room]?.peers?.values?.map { it.json() }.orEmpty() }

    /** Breaks a peer's signalling socket as a network drop would; false when no such peer is in a room. */
    fun dropSocket(peerId: String): Boolean {
        val socket = synchronized(this) { findPeer(peerId)?.socket } ?: return false
        // MockWebServer keeps the TCP socket to itself; closing the frames' sink closes it.
        val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }.get(socket.ws)
        (streams as RealWebSocket.Streams).sink.close()
        return true
    }

    override fun close() {
        ticker.shutdownNow()
        web.shutdown()
    }

    internal fun room(id: String) = rooms.getOrPut(id) { Room(id) }

    internal fun findPeer(id: String) = rooms.values.firstNotNullOfOrNull { it.peers[id] }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        val token = readToken(if (path == "/layout") request.getHeader("Authorization")?.removePrefix("Bearer ") else url.queryParameter("token"))
        return when {
            path == "/init" -> token?.let { json(initConfig()) }
            path == "/layout" -> token?.let { json(layout(it)) }
            path == "/ws" -> token?.let { MockResponse().withWebSocketUpgrade(SignalSocket(this, url.queryParameter("peer").orEmpty(), it)) }
            path == "/analytics" -> report(request)
            path == "/speedtest" -> MockResponse().setBody(Buffer().write(ByteArray(256 * 1024)))
            path.startsWith("/datachannel/") -> MockResponse().withWebSocketUpgrade(DataChannelSocket(this, path.substringAfterLast('/')))
            path.startsWith("/diagnostics/") -> diagnostics(url)
            else -> MockResponse().setResponseCode(404)
        } ?: MockResponse().setResponseCode(401).setBody(obj("message" to "token not readable").toString())
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    /** Speed test scores by download speed in KB/s; 5 is open-ended. */
    private fun initConfig() = InitConfig(
        endpoint = "ws://$base/ws",
        logLevel = "INFO",
        rtcConfig = RtcConfiguration(arrayListOf(IceServer(arrayListOf("stun:127.0.0.1:3478")))),
        serverConfiguration = ServerConfiguration(
            enabledFlags = listOf("noiseCancellation"),
            networkHealth = NetworkHealth(
                "http://$base/speedtest", 1000,
                sortedMapOf(1 to RangeLimits(0, 100), 2 to RangeLimits(100, 300), 3 to RangeLimits(300, 600), 4 to RangeLimits(600, 1000), 5 to RangeLimits(1000, 0)),
            ),
        ),
    )

    companion object {
        /** A token for [user] joining [room] as [role] ("host" or "guest"). */
        @JvmStatic
        fun token(room: String, role: String, user: String) = "$room.$role.$user"

        /** Runs it alone; the port is the first argument or -Dport (none or 0: a free one). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ConferenceServer().start((args.firstOrNull() ?: System.getProperty("port"))?.toInt() ?: 0)
            println("init URL: ${server.initUrl}")
            println("layout URL: ${server.layoutUrl}")
            println("tokens: room.role.user, roles ${ROLES.keys.joinToString()}, e.g. ${token("demo", "host", "alice")}")
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
