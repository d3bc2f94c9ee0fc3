// The example (README "The example"): a connectivity check, then two peers preview, join, chat and
// leave against the service stand-in, under Robolectric. Not a test: main() hands the class to JUnit's runner.
package live.hms.video.example

import android.os.Looper
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess
import live.hms.video.diagnostics.ConnectivityCheckListener
import live.hms.video.diagnostics.DiagnosticTokenService
import live.hms.video.diagnostics.HMSDiagnostics
import live.hms.video.diagnostics.models.ConnectivityCheckResult
import live.hms.video.diagnostics.models.ConnectivityState
import live.hms.video.error.HMSException
import live.hms.video.events.EventsApiClient
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSMessageResultListener
import live.hms.video.sdk.HMSPreviewListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.SDKDelegate
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.sdk.prepareDevice
import live.hms.video.sdk.waitFor
import live.hms.video.signal.init.HMSLayoutListener
import live.hms.video.signal.init.HMSRoomLayout
import live.hms.video.signal.init.LayoutRequestOptions
import live.hms.video.stubs.server.ConferenceServer
import live.hms.video.stubs.server.receivedAnalytics
import live.hms.video.stubs.server.str
import live.hms.video.stubs.server.diagnosticsTokenUrl
import live.hms.video.stubs.server.testAudioUrl
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Prints everything the SDK tells one peer, and keeps it for the waits. */
private class Printer(private val name: String) : HMSUpdateListener, HMSPreviewListener, HMSActionResultListener, HMSMessageResultListener, ConnectivityCheckListener, HMSLayoutListener {
    /**
     * Callbacks append here while run's waits read it from the test thread. The copy-on-write list
     * lets both happen without locking.
     */
    val seen = CopyOnWriteArrayList<String>()
    /**
     * Prints with the peer's name but stores the bare text, so the waits can match strings such as
     * "left" or "peer PEER_LEFT bob" exactly.
     */
    private fun say(what: String) = println("$name: $what").also { seen += what }

    override fun onPreview(room: HMSRoom, localTracks: Array<HMSTrack>) = say("preview with ${localTracks.map { it.type }}")
    override fun onJoin(room: HMSRoom) = say("joined room ${room.roomId}")
    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) = say("room $type (peers: ${hmsRoom.peerCount})")
    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) = say("peer $type ${peer.name}")
    /**
     * Stores strings such as "track TRACK_ADDED bob VIDEO", the form the video wait in run looks
     * for.
     */
    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) = say("track $type ${peer.name} ${track.type}")
    override fun onMessageReceived(message: HMSMessage) = say("message from ${message.sender.name}: ${message.message}")
    /**
     * Role change and track state requests are not recorded, so nothing waits on them.
     */
    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {}
    /**
     * In run only leave receives a Printer as its action result listener, so every action success
     * is stored as "left".
     */
    override fun onSuccess() = say("left")
    /**
     * With null or empty layout data this prints "layout for null", which still satisfies the
     * startsWith("layout") wait.
     */
    override fun onLayoutSuccess(layoutConfig: HMSRoomLayout) = say("layout for ${layoutConfig.data?.firstOrNull()?.role}")
    override fun onSuccess(hmsMessage: HMSMessage) = say("sent \"${hmsMessage.message}\"")
    /**
     * One override serves every listener interface that declares this signature. No wait looks for
     * "error", so a failure shows up only as a wait that is never met.
     */
    override fun onError(error: HMSException) = say("error ${error.code} ${error.description}")
    override fun onConnectivityStateChanged(state: ConnectivityState) = say("connectivity $state")
    override fun onCompleted(result: ConnectivityCheckResult) = say("connectivity check done: $result")
}

/**
 * Robolectric provides the Android framework classes and the application context returned by
 * RuntimeEnvironment.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        prepareDevice(context)
        // start returns the server itself, so the chained call gives a running instance.
        val server = ConferenceServer().start()
        // Sends analytics to the local server so that receivedAnalytics at the end has events to
        // list.
        EventsApiClient.endpoint = server.analyticsUrl
        val (alice, bob) = Printer("alice") to Printer("bob")
        // Only alice's SDK asks for INFO-level analytics; bob's uses the default level.
        val (aliceSdk, bobSdk) = SDKDelegate(context, analyticsEventLevel = HMSAnalyticsEventLevel.INFO) to SDKDelegate(context)
        // Each call builds a new config whose token comes from the server's helper and whose init
        // requests go to the local server.
        fun config(user: String) = HMSConfig(user, ConferenceServer.token("demo", "host", user), initEndpoint = server.initUrl)

        // The diagnostics run gets its own Printer and a third SDKDelegate, so its events stay
        // apart from alice's and bob's.
        val check = Printer("diagnostics")
        DiagnosticTokenService.endpoint = server.diagnosticsTokenUrl
        val diagnostics = HMSDiagnostics(SDKDelegate(context), null).apply { initEndpoint = server.initUrl; testAudioUrl = server.testAudioUrl }
        diagnostics.startConnectivityCheck("eu", check, 1000)
        // Both connectivity states must be recorded, in either order, before the check moves on.
        waitFor("the check's media") { "connectivity MEDIA_PUBLISHED" in check.seen && "connectivity ICE_ESTABLISHED" in check.seen }
        waitFor("the check's stats") { diagnostics.result.mediaServerReport.stats != null }
        // Idling sits inside the condition, so each evaluation advances Robolectric's main looper
        // by 100 ms. Work posted there, such as the completion callback, only runs when the looper
        // advances.
        waitFor("the connectivity check") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            check.seen.any { it.startsWith("connectivity check done") }
        }

        // Alice fetches the layout, previews and joins, each step waiting for its callback before
        // the next one starts.
        aliceSdk.getRoomLayout(config("alice").authtoken, LayoutRequestOptions(server.layoutUrl), alice)
        waitFor("alice's layout") { alice.seen.any { it.startsWith("layout") } }
        aliceSdk.preview(config("alice"), alice)
        waitFor("alice's preview") { alice.seen.any { it.startsWith("preview") } }
        aliceSdk.join(config("alice"), alice)
        waitFor("alice to join") { alice.seen.any { it.startsWith("joined") } }
        // Bob joins without a preview, and only after alice's join has been seen.
        bobSdk.join(config("bob"), bob)
        // Each side must see the other's video track added, so both directions of media setup are
        // checked.
        waitFor("each to see the other's video") {
            "track TRACK_ADDED bob VIDEO" in alice.seen && "track TRACK_ADDED alice VIDEO" in bob.seen
        }

        // Bob's Printer records "sent …" on success, but the wait only needs alice to receive the
        // message.
        bobSdk.sendBroadcastMessage("hello alice", hmsMessageResultListener = bob)
        waitFor("the message") { "message from bob: hello alice" in alice.seen }

        // Bob leaves first so that alice, still in the room, can observe PEER_LEFT.
        bobSdk.leave(bob)
        waitFor("bob's leave") { "peer PEER_LEFT bob" in alice.seen && "left" in bob.seen }
        aliceSdk.leave(alice)
        waitFor("alice's leave") { "left" in alice.seen }
        // Each analytics entry is shown by its "name" field, or by "event" when there is no name.
        println("service: analytics received ${server.receivedAnalytics().map { it.str("name") ?: it.str("event") }}")
        server.close()
    }
}

/**
 * Running the class through JUnitCore lets it start from a plain main().
 */
fun main() {
    val result = JUnitCore.runClasses(Example::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit code is 0 when the run succeeded and 1 otherwise, so scripts can check the outcome.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
