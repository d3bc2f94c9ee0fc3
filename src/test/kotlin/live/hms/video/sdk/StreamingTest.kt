/*
 * Exercises streaming, recording and transcription as a host starts and stops them and a guest
 * watches. Each call's result comes back through the local outcome helper. The state changes then
 * arrive as room update events, which tests count with waitForUpdate before reading state from the
 * guest's HMSRoom. The stub server's failRecording and sendTranscript helpers inject a recording
 * failure and a transcript, and the last test checks that the server's error code and description
 * reach the caller.
 */
package live.hms.video.sdk

import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.TranscriptionState
import live.hms.video.sdk.models.TranscriptionsMode
import live.hms.video.sdk.transcripts.HmsTranscripts
import live.hms.video.stubs.server.failRecording
import live.hms.video.stubs.server.sendTranscript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamingTest : RoomTest() {

    /** Runs [call] with a listener and gives the error it got, or null on success. */
    private fun outcome(what: String, call: (HMSActionResultListener) -> Unit): HMSException? {
        // Both callbacks store into result, so the wait ends on either; a null exception means
        // success.
        var result: Result<Unit>? = null
        call(object : HMSActionResultListener {
            override fun onSuccess() { result = Result.success(Unit) }
            override fun onError(error: HMSException) { result = Result.failure(error) }
        })
        waitFor(what) { result != null }
        return result!!.exceptionOrNull() as HMSException?
    }

    /**
     * Waits until the update has been seen exactly times times, so each call gives the total seen
     * so far: the second stop check passes 2, not 1.
     */
    private fun Recorder.waitForUpdate(type: String, times: Int = 1) =
        waitFor("room:$type x$times") { events.count { it == "room:$type" } == times }

    /**
     * One meeting URL variant, shared by the tests that start HLS.
     */
    private val hls = HMSHLSConfig(listOf(HMSHLSMeetingURLVariant("https://meet/room", "first")), HMSHlsRecordingConfig(true, false))

    @Test
    fun hlsStartAndStopChangeEveryPeersRoom() {
        val (alice, aliceSaw) = joined("alice")
        val (_, bobSaw) = joined("bob", "guest")

        assertNull(outcome("HLS start") { alice.startHLSStreaming(hls, it) })
        // Both peers must get the streaming update; the recording update is checked on bob only.
        listOf(aliceSaw, bobSaw).forEach { it.waitForUpdate("HLS_STREAMING_STATE_UPDATED") }
        bobSaw.waitForUpdate("HLS_RECORDING_STATE_UPDATED")
        // The same room object is read after stop, so those checks show its state is updated on
        // that object.
        val room = bobSaw.room!!
        assertTrue(room.hlsStreamingState!!.running)
        val variant = room.hlsStreamingState!!.variants!!.single()
        assertEquals("https://meet/room", variant.meetingUrl)
        assertNotNull(variant.startedAt)
        assertEquals(true, room.hlsRecordingState!!.running)

        // The stop passes null in place of a config.
        assertNull(outcome("HLS stop") { alice.stopHLSStreaming(null, it) })
        listOf(aliceSaw, bobSaw).forEach { it.waitForUpdate("HLS_STREAMING_STATE_UPDATED", 2) }
        bobSaw.waitForUpdate("HLS_RECORDING_STATE_UPDATED", 2)
        assertFalse(room.hlsStreamingState!!.running)
        assertEquals(false, room.hlsRecordingState!!.running)
    }

    @Test
    fun rtmpWithRecordingStartAndStopChangeEveryPeersRoom() {
        val (alice, aliceSaw) = joined("alice")
        val (_, bobSaw) = joined("bob", "guest")

        // A meeting URL, one RTMP URL and true; both the RTMP and the browser recording updates
        // follow.
        assertNull(outcome("RTMP start") { alice.startRtmpOrRecording(HMSRecordingConfig("https://meet/room", listOf("rtmp://live/key"), true), it) })
        listOf(aliceSaw, bobSaw).forEach {
            it.waitForUpdate("RTMP_STREAMING_STATE_UPDATED")
            it.waitForUpdate("BROWSER_RECORDING_STATE_UPDATED")
        }
        val room = bobSaw.room!!
        assertTrue(room.rtmpHMSRtmpStreamingState!!.running)
        assertTrue(room.browserRecordingState!!.running)

        assertNull(outcome("RTMP stop") { alice.stopRtmpAndRecording(it) })
        bobSaw.waitForUpdate("RTMP_STREAMING_STATE_UPDATED", 2)
        bobSaw.waitForUpdate("BROWSER_RECORDING_STATE_UPDATED", 2)
        assertFalse(room.rtmpHMSRtmpStreamingState!!.running)
        // A stopped stream carries a stoppedAt time, and the browser recording stops no earlier
        // than it started.
        assertNotNull(room.rtmpHMSRtmpStreamingState!!.stoppedAt)
        val browser = room.browserRecordingState!!
        assertFalse(browser.running)
        assertTrue(browser.stoppedAt!! >= browser.startedAt!!)

        // Recording alone, with no meeting URL for a browser, runs on the server.
        assertNull(outcome("server recording") { alice.startRtmpOrRecording(HMSRecordingConfig("", emptyList(), true), it) })
        // Only a server recording update comes, counted from one.
        bobSaw.waitForUpdate("SERVER_RECORDING_STATE_UPDATED")
        assertTrue(room.serverRecordingState!!.running)

        // A recording that fails on the server stops with the service's error.
        assertTrue(server.failRecording(aliceSaw.room!!.localPeer!!.peerID, 500, "recorder failed"))
        bobSaw.waitForUpdate("SERVER_RECORDING_STATE_UPDATED", 2)
        assertFalse(room.serverRecordingState!!.running)
        assertEquals(500, room.serverRecordingState!!.error?.code)
    }

    @Test
    fun transcriptionStateAndTranscriptsReachEveryPeer() {
        val (alice, aliceSaw) = joined("alice")
        val (bob, bobSaw) = joined("bob", "guest")
        val heard = CopyOnWriteArrayList<HmsTranscripts>()
        // The listener is set before transcription starts, so the first transcript is caught.
        bob.setTranscriptsListener { heard += it }

        assertNull(outcome("transcription start") { alice.startTranscription(TranscriptionsMode.CAPTION, it) })
        listOf(aliceSaw, bobSaw).forEach { it.waitForUpdate("TRANSCRIPTIONS_UPDATED") }
        // This transcription object is read again after stop, which shows its state changes on
        // that object.
        val transcription = bobSaw.room!!.transcriptions.single()
        assertEquals(TranscriptionsMode.CAPTION, transcription.mode)
        assertEquals(TranscriptionState.STARTED, transcription.state)

        // The stub sends a transcript as spoken by alice's peer id; bob's batch must hold just
        // that one line.
        assertTrue(server.sendTranscript(aliceSaw.room!!.localPeer!!.peerID, "hello bob"))
        waitFor("bob hears the transcript") { heard.isNotEmpty() }
        val transcript = heard.single().transcripts.single()
        assertEquals("hello bob", transcript.transcript)
        assertEquals("alice", transcript.peer!!.name)

        assertNull(outcome("transcription stop") { alice.stopTranscription(TranscriptionsMode.CAPTION, it) })
        bobSaw.waitForUpdate("TRANSCRIPTIONS_UPDATED", 2)
        assertEquals(TranscriptionState.STOPPED, transcription.state)
        // With transcription stopped, the stub sends nothing and returns false.
        assertFalse(server.sendTranscript(aliceSaw.room!!.localPeer!!.peerID, "no one transcribes this"))
    }

    @Test
    fun secondStartOrStopWithNothingRunningGetsTheServersError() {
        val (alice, _) = joined("alice")

        assertNull(outcome("HLS start") { alice.startHLSStreaming(hls, it) })
        // The second start is refused with 400 and the server's text as its description.
        val again = outcome("second HLS start") { alice.startHLSStreaming(hls, it) }!!
        assertEquals(400, again.code)
        assertEquals("HLS streaming is already running", again.description)

        // Stopping when nothing runs also gets 400.
        val nothing = outcome("RTMP stop") { alice.stopRtmpAndRecording(it) }!!
        assertEquals(400, nothing.code)
        assertEquals("no RTMP streaming or recording is running", nothing.description)
    }
}
