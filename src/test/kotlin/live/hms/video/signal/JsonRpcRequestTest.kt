/*
 * Tests JSONRpcSignal's request and reply handling without a network. Reflection puts a
 * RecordingSocket into the signal's private socket field, so every text frame the signal sends
 * lands in a queue the test can poll. Replies and failures are fed back by calling the signal's
 * WebSocket listener methods, onMessage and onFailure, directly. A call that waits for its reply
 * runs on Dispatchers.Default, so the test coroutine stays free to read the frame and answer it.
 */
package live.hms.video.signal

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.EOFException
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.error.HMSException
import live.hms.video.signal.jsonrpc.JSONRpcSignal
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.signal.jsonrpc.models.JsonRpcRequest
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonRpcRequestTest {

    /** Keeps what the signal sends instead of writing it to a network. */
    private class RecordingSocket : WebSocket {
        /**
         * A blocking queue lets the test wait with a timeout while the call sends from another
         * thread.
         */
        val sent = LinkedBlockingQueue<String>()
        override fun send(text: String): Boolean = sent.add(text)
        /**
         * Binary frames are refused; only text frames are recorded.
         */
        override fun send(bytes: ByteString): Boolean = false
        override fun request(): Request = Request.Builder().url("http://localhost/").build()
        override fun queueSize(): Long = 0
        override fun close(code: Int, reason: String?): Boolean = true
        override fun cancel() {}
    }

    /**
     * Every callback does nothing; the tests look only at what the calls return or throw.
     */
    private val observer = object : ISignalEventsObserver {
        override suspend fun onOffer(jsep: HMSSessionDescription) {}
        override fun onTrickle(trickle: HMSTrickle) {}
        override fun onNotification(message: JsonObject) {}
        override fun onServerError(error: HMSException) {}
        override fun onFailure(exception: HMSException) {}
    }

    @Test
    fun requestCarriesIdMethodAndParamsAndAnErrorReplyFailsIt() = runBlocking {
        // A notification has no id.
        val leave = JsonParser.parseString(JsonRpcRequest(HMSSignalMethod.LEAVE, HMSParams.Leave("1.0")).toJson()).asJsonObject
        assertFalse(leave.has("id"))
        assertEquals("leave", leave.get("method").asString)
        // The Leave params serialize the given "1.0" under the key "version".
        assertEquals("1.0", leave.getAsJsonObject("params").get("version").asString)

        val socket = RecordingSocket()
        val signal = JSONRpcSignal(observer)
        // This sets the private field socket, which open() would otherwise set; renaming that
        // field makes this throw NoSuchFieldException.
        JSONRpcSignal::class.java.getDeclaredField("socket").apply { isAccessible = true }.set(signal, socket)

        // endRoom suspends until a reply with its id arrives. runCatching keeps the failure as a
        // Result, so await() below returns instead of throwing.
        val call = async(Dispatchers.Default) { runCatching { signal.endRoom("done", true) } }
        // poll waits up to 5 s; if nothing was sent it yields null and parsing fails the test.
        val request = JsonParser.parseString(socket.sent.poll(5, TimeUnit.SECONDS)).asJsonObject
        // The id is read from the frame because the signal generates it; the reply below must echo
        // it exactly.
        val id = request.get("id").asString
        assertTrue(id.isNotBlank())
        assertEquals("end-room", request.get("method").asString)
        assertEquals("2.0", request.get("jsonrpc").asString)
        // The params mirror the arguments of endRoom("done", true): reason "done", lock true.
        assertEquals("done", request.getAsJsonObject("params").get("reason").asString)
        assertTrue(request.getAsJsonObject("params").get("lock").asBoolean)

        // The reply with the same id and an error object fails the waiting call with that error.
        signal.onMessage(socket, """{"jsonrpc":"2.0","id":"$id","error":{"code":409,"message":"room locked"}}""")
        // The error object's code and message become the exception's code and description, here
        // 409 and "room locked".
        val error = call.await().exceptionOrNull() as HMSException
        assertEquals(409, error.code)
        assertEquals("room locked", error.description)
    }

    @Test
    fun aCallFailsWithoutASocketAndWhenItsSocketDrops() = runBlocking {
        val signal = JSONRpcSignal(observer)
        // Before open() there is no socket: the call fails as not connected instead of waiting.
        val early = runCatching { withTimeout(3_000) { signal.changeName("ann") } }.exceptionOrNull()
        // A timeout would surface as a non-HMSException, so the safe cast gives null and the check
        // fails rather than hanging.
        assertEquals(6001, (early as? HMSException)?.code)

        val socket = RecordingSocket()
        JSONRpcSignal::class.java.getDeclaredField("socket").apply { isAccessible = true }.set(signal, socket)
        val call = async(Dispatchers.Default) { runCatching { signal.changeName("bea") } }
        // Waiting for the sent frame makes the failure below arrive while the call waits on its
        // reply, not before it has sent.
        socket.sent.poll(5, TimeUnit.SECONDS)
        // The socket breaks before the reply: the waiting call fails with the lost connection.
        signal.onFailure(socket, EOFException(), null)
        // 1003 is the connection-lost code, the same one ErrorFactory's WebSocketConnectionLost
        // carries.
        assertEquals(1003, (withTimeout(3_000) { call.await() }.exceptionOrNull() as? HMSException)?.code)
    }

    @Test
    fun aLeaveBeforeConnectingLetsTheNextOpenFail() = runBlocking {
        val signal = JSONRpcSignal(observer)
        signal.leave()
        // ServerSocket(0) reserves a free port, and use closes it at once, so nothing listens
        // there.
        val port = ServerSocket(0).use { it.localPort }
        val failure = runCatching { withTimeout(5_000) { signal.open("ws://127.0.0.1:$port/ws") } }.exceptionOrNull()
        // After leave(), open is expected to fail with 1003 within 5 s instead of waiting.
        assertEquals(1003, (failure as? HMSException)?.code)
    }
}
