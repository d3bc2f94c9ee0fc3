// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal val gson = Gson()

/** A JSON object from pairs; values go through Gson, so maps, lists and JSON elements all fit. */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().apply { pairs.forEach { (key, value) -> add(key, gson.toJsonTree(value)) } }

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

/** A request the service turns down: the caller gets {"error": {code, message}}. */
internal class RpcError(val code: Int, message: String) : Exception(message)

/**
 * Handles one method. Its result answers a request (null answers {}); for a notification it is
 * dropped. Each feature registers its methods in [ConferenceServer.handlers].
 */
internal typealias Handler = Call.() -> JsonElement?

internal class Call(val server: ConferenceServer, val socket: RpcSocket, val params: JsonObject) {
    /** Run after the reply went out, so the caller hears the reply first. */
    val afterReply = ArrayList<() -> Unit>()

    val peer: Peer
        get() = socket.peer ?: throw RpcError(400, "not in a room")
}

/**
 * One WebSocket that speaks JSON-RPC 2.0: requests carry an id and get a reply, notifications
 * carry none. Every event runs under the server's lock.
 */
internal abstract class RpcSocket(protected val server: ConferenceServer) : WebSocketListener() {
    lateinit var ws: WebSocket
    abstract val peer: Peer?

    fun send(message: JsonObject) {
        message.addProperty("jsonrpc", "2.0")
        ws.send(message.toString())
    }

    fun notify(method: String, params: JsonElement) = send(obj("method" to method, "params" to params))

    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(server) {
        ws = webSocket
        opened()
    }

    open fun opened() {}

    open fun gone() {}

    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(server) {
        val message = JsonParser.parseString(text).asJsonObject
        val method = message.str("method") ?: return@synchronized
        val id = message.get("id")
        val call = Call(server, this, message.getAsJsonObject("params") ?: JsonObject())
        val reply = try {
            val handler = server.handlers[method] ?: throw RpcError(-32601, "unknown method $method")
            obj("result" to (call.handler() ?: JsonObject()))
        } catch (e: Exception) {
            obj("error" to obj("code" to ((e as? RpcError)?.code ?: 400), "message" to (e.message ?: e.toString())))
        }
        if (id != null) send(reply.apply { add("id", id) })
        call.afterReply.forEach { it() }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        synchronized(server) { gone() }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(server) { gone() }
}

/**
 * The signalling socket of one client (`/ws?peer=..&token=..`). It hears its role's policy as soon
 * as it opens (preview needs it before join); join puts its peer in the token's room. Closing it
 * without a leave keeps the peer for a while, for the client to reconnect with its peer id (Network.kt).
 */
internal class SignalSocket(server: ConferenceServer, val peerId: String, val token: Token) : RpcSocket(server) {
    override var peer: Peer? = null

    override fun opened() {
        notify("on-policy-change", policy(token.role))
        server.resume(this)
    }

    override fun gone() {
        peer?.let { server.keepForReconnect(it) }
    }
}

/** The API data channel of one peer's subscribe connection (`/datachannel/<peer id>`). */
internal class DataChannelSocket(server: ConferenceServer, private val peerId: String) : RpcSocket(server) {
    override val peer: Peer?
        get() = server.findPeer(peerId)
}
