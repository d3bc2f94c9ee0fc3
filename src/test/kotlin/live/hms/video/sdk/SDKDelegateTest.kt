/*
 * Covers one delegate's life against the stub server: preview with network quality, two peers
 * joining and seeing each other, and leaving and rejoining. It also checks the error codes that
 * reach onError for a bad token, an unreachable init endpoint and a second join. Each test polls a
 * Recorder through waitFor rather than blocking on callbacks.
 */
package live.hms.video.sdk

import live.hms.video.sdk.models.HMSConfig
import live.hms.video.stubs.server.ConferenceServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SDKDelegateTest : RoomTest() {

    @Test
    fun previewGivesLocalTracksAndNetworkQuality() {
        val sdk = SDKDelegate(context)
        val recorder = Recorder()
        // With captureNetworkQualityInPreview set, preview also yields a NETWORK_QUALITY_UPDATED
        // event for alice herself.
        sdk.preview(config("alice").apply { captureNetworkQualityInPreview = true }, recorder)

        waitFor("preview") { recorder.events.any { it.startsWith("preview") } }
        assertEquals("preview:[AUDIO, VIDEO]", recorder.events.first { it.startsWith("preview") })
        waitFor("network quality") { "peer:NETWORK_QUALITY_UPDATED:alice" in recorder.events }
        // A downlink quality above zero shows a measurement was made.
        assertTrue(sdk.store.localPeer!!.networkQuality!!.downlinkQuality > 0)
        assertTrue(recorder.errors.isEmpty())
        left(sdk)
    }

    @Test
    fun twoPeersSeeEachOtherJoinWithTheirTracks() {
        val (alice, aliceSaw) = joined("alice")
        val (bob, bobSaw) = joined("bob")

        waitFor("alice to see bob and his tracks") {
            // containsAll ignores order, since join, track and count events can interleave.
            aliceSaw.events.containsAll(
                listOf("peer:PEER_JOINED:bob", "track:TRACK_ADDED:bob:AUDIO", "track:TRACK_ADDED:bob:VIDEO", "room:ROOM_PEER_COUNT_UPDATED")
            )
        }
        waitFor("bob to see alice and her tracks") {
            bobSaw.events.containsAll(
                listOf("peer:PEER_JOINED:alice", "track:TRACK_ADDED:alice:AUDIO", "track:TRACK_ADDED:alice:VIDEO", "room:ROOM_PEER_COUNT_UPDATED")
            )
        }
        assertEquals(2, aliceSaw.room!!.peerCount)
        assertEquals(2, bobSaw.room!!.peerCount)
        assertEquals(setOf("alice", "bob"), bobSaw.room!!.peerList.map { it.name }.toSet())
        left(bob)
        left(alice)
    }

    @Test
    fun leaveIsSeenByTheOtherAndJoinWorksAgain() {
        val (alice, aliceSaw) = joined("alice")
        val (bob, _) = joined("bob")
        waitFor("alice to see bob's audio") { "track:TRACK_ADDED:bob:AUDIO" in aliceSaw.events }

        left(bob)
        waitFor("alice to see bob leave") { "peer:PEER_LEFT:bob" in aliceSaw.events }
        // The events list is the failure message, to show what alice did see.
        assertTrue(aliceSaw.events.toString(), "track:TRACK_REMOVED:bob:AUDIO" in aliceSaw.events)
        assertEquals(null, bob.store.localPeer)

        val bobAgain = Recorder()
        // The same delegate joins again with a new recorder, so events from its first session
        // can't satisfy the wait.
        bob.join(config("bob"), bobAgain)
        waitFor("bob to join again") { "join" in bobAgain.events }
        // Counting two PEER_JOINED events for bob shows alice saw both of his joins.
        waitFor("alice to see bob again") { aliceSaw.events.count { it == "peer:PEER_JOINED:bob" } == 2 }
        left(bob)
        left(alice)
    }

    @Test
    fun badTokenReachesOnError() {
        val recorder = Recorder()
        SDKDelegate(context).join(config("alice", token = "not-a-token"), recorder)
        waitFor("error") { recorder.errors.isNotEmpty() }
        assertEquals(401, recorder.errors.first().code)
    }

    @Test
    fun unreachableInitEndpointReachesOnError() {
        val recorder = Recorder()
        // The endpoint is read before the server closes, so the SDK is aimed at a port where
        // nothing listens.
        val endpoint = server.initUrl
        server.close()
        SDKDelegate(context).preview(HMSConfig("alice", ConferenceServer.token("room", "host", "alice"), initEndpoint = endpoint), recorder)
        // This wait allows up to 90 s, rather than the default 15 s, for the error to arrive.
        waitFor("error", timeoutMs = 90_000) { recorder.errors.isNotEmpty() }
        assertEquals(2003, recorder.errors.first().code)
    }

    @Test
    fun joinWhileJoinedReachesOnError() {
        val (alice, _) = joined("alice")
        val second = Recorder()
        // The second join reports to a new recorder, so its error is kept apart from the first
        // session's events.
        alice.join(config("alice"), second)
        waitFor("error") { second.errors.isNotEmpty() }
        assertEquals(8001, second.errors.first().code)
        left(alice)
    }
}
