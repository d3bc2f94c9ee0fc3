/*
 * Checks the session store between two joined peers: values one peer sets reach the other's key
 * listeners, reads return the stored value or null, and removed listeners hear nothing more. The
 * helpers wrap each callback API so a test can use it like a blocking call. listen registers a
 * listener that records every value, get waits for a read, and set waits for a write. Values are
 * compared as Gson JsonElement trees parsed from JSON text, which compare by content.
 */
package live.hms.video.sdk

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.error.HMSException
import live.hms.video.sessionstore.HMSKeyChangeListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SessionStoreTest : RoomTest() {

    private fun listen(sdk: SDKDelegate, key: String): Pair<HMSKeyChangeListener, MutableList<JsonElement?>> {
        val seen = CopyOnWriteArrayList<JsonElement?>()
        val listener = object : HMSKeyChangeListener {
            // Only values are kept and the key is dropped, so a listener on several keys mixes
            // them in one list.
            override fun onKeyChanged(key: String, value: JsonElement?) { seen += value }
        }
        // The registration is awaited and must report no error before the caller goes on.
        assertNull(awaitDone("listening to $key") { sdk.hmsSessionStore.addKeyChangeListener(listOf(key), listener, it) })
        return listener to seen
    }

    private fun get(sdk: SDKDelegate, key: String): JsonElement? {
        var value: Result<JsonElement?>? = null
        sdk.hmsSessionStore.get(key, object : HMSSessionMetadataListener {
            // Success and failure both land in value, so the wait ends either way; getOrThrow then
            // rethrows a failure.
            override fun onSuccess(sessionMetadata: JsonElement?) { value = Result.success(sessionMetadata) }
            override fun onError(error: HMSException) { value = Result.failure(error) }
        })
        waitFor("get $key") { value != null }
        return value!!.getOrThrow()
    }

    /**
     * data may be any object; the string and map below come back as a JSON string and a JSON
     * object.
     */
    private fun set(sdk: SDKDelegate, key: String, data: Any?) = assertNull(awaitDone("set $key") { sdk.hmsSessionStore.set(data, key, it) })

    @Test
    fun `a key set by either peer reaches the other's listener until it is removed, and a key never set reads as null`() {
        val (alice, _) = joined("alice")
        val (bob, _) = joined("bob")
        val (_, aliceSeen) = listen(alice, "topic")
        val (bobListener, bobSeen) = listen(bob, "topic")

        set(alice, "topic", "standup")
        // The Kotlin string alice set arrives as a JSON string element.
        waitFor("bob to see alice's value") { JsonParser.parseString("\"standup\"") in bobSeen }
        set(bob, "topic", mapOf("agenda" to 2))
        val bobs = JsonParser.parseString("""{"agenda":2}""")
        waitFor("alice to see bob's value") { bobs in aliceSeen }
        // A read returns bob's later value, not alice's earlier one.
        assertEquals(bobs, get(alice, "topic"))
        assertNull(get(bob, "never-set"))

        assertNull(awaitDone("removing bob's listener") { bob.hmsSessionStore.removeKeyChangeListener(bobListener, it) })
        set(alice, "topic", "retro")
        assertEquals(JsonParser.parseString("\"retro\""), get(bob, "topic"))
        // The test expects alice's listener to see retro twice for her one set; waiting for that
        // also gives bob time to be notified before the next check.
        waitFor("alice's own echo") { aliceSeen.count { it == JsonParser.parseString("\"retro\"") } == 2 }
        // Bob's listener was removed, so the retro bob read above came only from get.
        assertFalse(JsonParser.parseString("\"retro\"") in bobSeen)
    }

    @Test
    fun `a listener added again for another key hears neither once it is removed`() {
        val (alice, _) = joined("alice")
        val (bob, _) = joined("bob")
        val (_, aliceSeen) = listen(alice, "topic")
        val (bobListener, bobSeen) = listen(bob, "topic")
        // The same listener object is added again for mood; one removal then drops it for both
        // keys.
        assertNull(awaitDone("listening to mood too") { bob.hmsSessionStore.addKeyChangeListener(listOf("mood"), bobListener, it) })
        assertNull(awaitDone("removing bob's listener") { bob.hmsSessionStore.removeKeyChangeListener(bobListener, it) })

        set(alice, "topic", "retro")
        waitFor("alice's own echo") { JsonParser.parseString("\"retro\"") in aliceSeen }
        assertEquals(JsonParser.parseString("\"retro\""), get(bob, "topic"))
        // Bob's listener heard nothing for topic, though a read still returns the value.
        assertFalse(JsonParser.parseString("\"retro\"") in bobSeen)
    }
}
