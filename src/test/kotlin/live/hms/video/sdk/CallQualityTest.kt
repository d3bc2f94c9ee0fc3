/*
 * Runs two peers against a ConferenceServer and checks what the SDK reports about call quality.
 * This covers stats and RTC reports to an HMSStatsObserver, audio levels and the dominant speaker,
 * downlink network quality, socket reconnection, retries that give up, and degradation of a
 * subscribed video. Each test joins peers with joined(), which gives an SDKDelegate and a Recorder
 * of the events and errors it saw. The test then drives the server, for example by dropping a
 * socket or setting packet loss, waits for the matching events, and leaves. Callbacks arrive on
 * SDK threads, so results are gathered in CopyOnWriteArrayLists and polled with waitFor.
 */
package live.hms.video.sdk

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import live.hms.video.connection.subscribe.HMSSubscribeConnection
import live.hms.video.connection.subscribe.queuemanagement.DataChannelRequestManager
import live.hms.video.connection.stats.HMSLocalAudioStats
import live.hms.video.connection.stats.HMSLocalVideoStats
import live.hms.video.connection.stats.HMSRTCStatsReport
import live.hms.video.connection.stats.HMSRemoteAudioStats
import live.hms.video.connection.stats.HMSRemoteVideoStats
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.connection.stats.quality.HMSNetworkObserver
import live.hms.video.connection.stats.quality.HMSNetworkQuality
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.streams.models.PreferLayer
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSSpeaker
import live.hms.video.stubs.server.simulatePacketLoss
import live.hms.video.transport.HMSTransport
import live.hms.video.transport.models.TransportFailureCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.VideoSink

/** Stats, network quality, reconnection and subscribe degradation, with two peers. */
class CallQualityTest : RoomTest() {

    /**
     * Reads the local peer's id from the store. It throws if no local peer is there yet, so use it
     * only after a join.
     */
    private val SDKDelegate.peerId get() = store.localPeer!!.peerID

    @Test
    fun statsReachTheObserverEverySecondUntilLeave() {
        val (alice, _) = joined("alice")
        val (bob, _) = joined("bob")
        val calls = CopyOnWriteArrayList<String>()
        val rtc = CopyOnWriteArrayList<HMSRTCStatsReport>()
        val bobsVideoBitrates = CopyOnWriteArrayList<Double>()
        alice.addStatsObserver(object : HMSStatsObserver {
            override fun onRTCStats(rtcStats: HMSRTCStatsReport) { rtc += rtcStats }
            override fun onLocalVideoStats(videoStats: HMSLocalVideoStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) { calls += "localVideo:${hmsPeer?.name}" }
            override fun onLocalAudioStats(audioStats: HMSLocalAudioStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) { calls += "localAudio:${hmsPeer?.name}" }
            override fun onRemoteVideoStats(videoStats: HMSRemoteVideoStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) {
                calls += "remoteVideo:${hmsPeer?.name}"
                // Null or zero bitrates are skipped, so the first entry in the list is a real
                // rate.
                if (hmsPeer?.name == "bob") videoStats.bitrate?.takeIf { it > 0 }?.let { bobsVideoBitrates += it }
            }
            override fun onRemoteAudioStats(audioStats: HMSRemoteAudioStats, hmsTrack: HMSTrack?, hmsPeer: HMSPeer?) { calls += "remoteAudio:${hmsPeer?.name}" }
        })

        waitFor("a bitrate of bob's video") { bobsVideoBitrates.isNotEmpty() }
        assertTrue(calls.containsAll(listOf("localVideo:alice", "localAudio:alice", "remoteVideo:bob", "remoteAudio:bob")))
        // The stand-in sends 100000 bytes of video a second: 800 kilobits.
        assertEquals(800.0, bobsVideoBitrates.first(), 80.0)
        // Byte counts above zero in both total.bytesSent and video.bytesReceived show that the
        // last report covers media in both directions.
        assertTrue(rtc.last().total.bytesSent > 0 && rtc.last().video.bytesReceived > 0)

        left(alice)
        // The count is taken after leave, and the wait that follows is longer than one reporting
        // period. An unchanged size shows that no report reached the observer after leave.
        val seen = rtc.size
        Thread.sleep(1500)
        assertEquals(seen, rtc.size)
        left(bob)
    }

    @Test
    fun theAudioObserverHearsTheSpeakersUntilAllMute() {
        val (alice, aliceSaw) = joined("alice")
        val (bob, _) = joined("bob")
        val heard = CopyOnWriteArrayList<List<String?>>()
        alice.audioObserver = object : HMSAudioListener {
            override fun onAudioLevelUpdate(speakers: Array<HMSSpeaker>) { heard += speakers.map { it.peer?.name } }
        }
        // Each update is the list of speaker names. The wait needs one update that names both
        // peers, in any order.
        waitFor("both speakers") { heard.any { it.toSet() == setOf("alice", "bob") } }
        waitFor("a dominant speaker") { aliceSaw.events.any { it.startsWith("peer:BECAME_DOMINANT_SPEAKER") } }

        // With both local audio tracks muted there are no speakers. The last update must therefore
        // be an empty list, and alice must get NO_DOMINANT_SPEAKER.
        listOf(alice, bob).forEach { it.store.localPeer!!.audioTrack!!.setMute(true) }
        waitFor("the empty list") { heard.last().isEmpty() }
        waitFor("no dominant speaker") { "peer:NO_DOMINANT_SPEAKER:alice" in aliceSaw.events }
        left(bob)
        left(alice)
    }

    @Test
    fun networkQualityFollowsThePacketLoss() {
        val (alice, _) = joined("alice")
        val (bob, bobSaw) = joined("bob")
        val scores = CopyOnWriteArrayList<Int>()
        alice.addNetworkObserver(object : HMSNetworkObserver {
            override fun onNetworkQuality(quality: HMSNetworkQuality, peer: HMSPeer?) { scores += quality.downlinkQuality }
        })
        waitFor("alice's quality") { scores.isNotEmpty() }
        // With no loss set, the first score is the top one, 5.
        assertEquals(5, scores.last())

        // Setting a loss of 20 for alice brings her score down to 1. Both bob's copy of alice's
        // peer and alice's own observer must show the drop.
        server.simulatePacketLoss(alice.peerId, 20)
        waitFor("bob to hear alice's score") { "peer:NETWORK_QUALITY_UPDATED:alice" in bobSaw.events }
        assertEquals(1, bob.store.getPeerById(alice.peerId)!!.networkQuality!!.downlinkQuality)
        waitFor("alice's own quality to drop") { scores.last() == 1 }
        left(bob)
        left(alice)
    }

    @Test
    fun aDroppedSocketReconnectsAndTheCallGoesOn() {
        val (alice, aliceSaw) = joined("alice")
        val (bob, bobSaw) = joined("bob")
        waitFor("alice to see bob") { "peer:PEER_JOINED:bob" in aliceSaw.events }

        // The assert makes sure the server really found and closed bob's socket before the test
        // waits on its effects.
        assertTrue(server.dropSocket(bob.peerId))
        waitFor("bob to reconnect") { "reconnected" in bobSaw.events }
        // Exactly one reconnecting event followed by one reconnected event, and no PEER_LEFT for
        // bob at alice, show that the drop healed without a rejoin.
        assertEquals(listOf("reconnecting", "reconnected"), bobSaw.events.filter { it.startsWith("reconnect") })

        var sent = false
        bob.sendBroadcastMessage("back", hmsMessageResultListener = object : HMSMessageResultListener {
            override fun onSuccess(hmsMessage: HMSMessage) { sent = true }
            override fun onError(error: HMSException) = throw error
        })
        // The message must be acknowledged to bob and also delivered to alice, which shows that
        // signalling works after the reconnect.
        waitFor("alice to get bob's message") { sent && "message:bob:back" in aliceSaw.events }
        assertFalse("peer:PEER_LEFT:bob" in aliceSaw.events)
        left(bob)
        left(alice)
    }

    @Test
    fun retriesThatRunOutReachOnErrorAndEndTheSession() = runBlocking {
        val (alice, aliceSaw) = joined("alice")
        // The join ends with its publish; a request still out when the session ends fails too.
        waitFor("alice's join to end") { alice.phoneCallMuting != null }
        // A signal-disconnect retry is scheduled with a lost-socket error and a task lambda that
        // always returns false, so the retry cannot succeed. The test expects one terminal error
        // with code 1003, and then the session torn down.
        val lost = ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(ErrorFactory.Action.NONE, "lost")
        (alice.transportLayer as HMSTransport).retryScheduler.schedule(TransportFailureCategory.SignalDisconnect, lost, true, { false }, 0L)

        waitFor("the error") { aliceSaw.errors.isNotEmpty() }
        assertTrue(aliceSaw.errors.single().isTerminal)
        assertEquals(1003, aliceSaw.errors.single().code)
        // hasJoined being false and the local peer being gone together show that the session
        // really ended, not only that an error was reported.
        waitFor("the session to end") { !alice.hasJoined && alice.store.localPeer == null }
    }

    @Test
    fun subscribeLossDegradesRemoteVideoAndRecoveryRestoresIt() {
        val (alice, aliceSaw) = joined("alice")
        val (bob, _) = joined("bob")
        waitFor("bob's video") { "track:TRACK_ADDED:bob:VIDEO" in aliceSaw.events }
        val video = alice.store.getPeerById(bob.peerId)!!.videoTrack as HMSRemoteVideoTrack
        // The sink puts bob's video in use at alice, and the pause lets frames flow before any
        // loss is applied.
        video.addSink(VideoSink {})
        Thread.sleep(1200)

        // Loss on alice's side degrades bob's video at alice, and setting it back to 0 restores
        // the video. Only one TRACK_DEGRADED event is allowed across the whole episode.
        server.simulatePacketLoss(alice.peerId, 20)
        waitFor("bob's video to degrade") { "track:TRACK_DEGRADED:bob:VIDEO" in aliceSaw.events }
        assertTrue(video.isDegraded)
        server.simulatePacketLoss(alice.peerId, 0)
        waitFor("bob's video to be restored") { "track:TRACK_RESTORED:bob:VIDEO" in aliceSaw.events }
        assertFalse(video.isDegraded)
        assertEquals(1, aliceSaw.events.count { it.startsWith("track:TRACK_DEGRADED") })
        left(bob)
        left(alice)
    }

    @Test
    fun aPreferRequestTheServiceTurnsDownFails() {
        val (alice, _) = joined("alice")
        val subscribe = (alice.transportLayer as HMSTransport).subscribeConnection
        // The request manager is a private field of HMSSubscribeConnection. It is read by
        // reflection so the test can send a prefer request directly.
        val requests = HMSSubscribeConnection::class.java.getDeclaredField("dataChannelRequestManager")
            .apply { isAccessible = true }.get(subscribe) as DataChannelRequestManager

        // The stand-in answers a track that is in no room with an error object.
        val answer = AtomicReference<Result<Any?>>()
        // preferVideo is a suspend call, so it runs under runBlocking on its own thread.
        // runCatching keeps a thrown HMSException as the answer, so its code can be checked.
        thread { answer.set(runCatching { runBlocking { requests.preferVideo(PreferLayer("no-such-track", "high")) } }) }
        // The wait for the turned-down request is capped at 5000 ms.
        waitFor("the answer", 5_000) { answer.get() != null }
        assertEquals(3006, (answer.get().exceptionOrNull() as? HMSException)?.code)
        left(alice)
    }
}
