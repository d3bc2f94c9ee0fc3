/*
 * Checks the whiteboard flow between a host and a guest through the interactivity center: the
 * guest's start is refused, and the host's start reaches both peers as one update each. Each
 * peer's stop then ends its updates with a Stop. A listener on each delegate gathers the updates,
 * and the board URL is checked against the stub server's host and the board id.
 */
package live.hms.video.sdk

import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.whiteboard.HMSWhiteboardUpdate
import live.hms.video.whiteboard.HMSWhiteboardUpdateListener
import live.hms.video.whiteboard.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WhiteboardTest : RoomTest() {

    /**
     * Installs the listener and returns the list it fills, so later updates collect there as they
     * come.
     */
    private fun updates(sdk: SDKDelegate) = CopyOnWriteArrayList<HMSWhiteboardUpdate>().also { seen ->
        sdk.hmsInteractivityCenter.setWhiteboardUpdateListener(object : HMSWhiteboardUpdateListener {
            override fun onUpdate(hmsWhiteboardUpdate: HMSWhiteboardUpdate) { seen += hmsWhiteboardUpdate }
        })
    }

    @Test
    fun `a whiteboard a host starts is seen by both peers and stopped by each, and a guest may not start one`() {
        val (alice, _) = joined("alice")
        val (bob, _) = joined("bob", "guest")
        val aliceSeen = updates(alice)
        val bobSeen = updates(bob)

        // The refusal names the WHITEBOARD action and says the guest may not start one.
        val refused = awaitDone("bob's start") { bob.hmsInteractivityCenter.startWhiteboard("Bob's", it) }!!
        assertEquals("WHITEBOARD", refused.action)
        assertTrue(refused.message, "may not start" in refused.message!!)

        assertNull(awaitDone("alice's start") { alice.hmsInteractivityCenter.startWhiteboard("Plan", it) })
        // Alice's own start is reported before the room's notice of it comes back; both are in here.
        waitFor("both to see it start") {
            listOf(alice, bob).all { it.hmsInteractivityCenter.currentWhiteBoard?.state == State.Started } &&
                !alice.hmsInteractivityCenter.localWhiteBoardstart
        }
        // single() holds each peer to exactly one update for the start.
        val mine = (aliceSeen.single() as HMSWhiteboardUpdate.Start).whiteboard
        val theirs = (bobSeen.single() as HMSWhiteboardUpdate.Start).whiteboard
        assertTrue(mine.isOwnedLocally && !theirs.isOwnedLocally)
        assertEquals(mine.id, theirs.id)
        assertEquals("alice", theirs.owner?.name)
        // The host and port of the init URL, taken between // and the first /, plus the board's
        // path.
        val endpoint = server.initUrl.substringAfter("//").substringBefore('/') + "/whiteboard/${mine.id}"
        // The URL carries that endpoint, and a token made of the board id and alice's peer id
        // joined by a dot.
        assertEquals("https://whiteboard.video.example/?endpoint=https://$endpoint&token=${mine.id}.${alice.store.localPeerId}&zoom_to_content=true", mine.url)

        // Each peer stops in turn, and both stops must succeed.
        listOf(alice, bob).forEach { sdk -> assertNull(awaitDone("stop") { sdk.hmsInteractivityCenter.stopWhiteboard(it) }) }
        listOf(aliceSeen, bobSeen).forEach { seen ->
            assertEquals(State.Stopped, (seen.last() as HMSWhiteboardUpdate.Stop).whiteboard.state)
        }
    }
}
