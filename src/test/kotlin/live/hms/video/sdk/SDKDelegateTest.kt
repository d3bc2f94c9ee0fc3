package live.hms.video.sdk

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.stubs.server.ConferenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Records what the SDK tells the app, as short strings ("peer:PEER_JOINED:bob"). */
class Recorder : HMSUpdateListener, HMSPreviewListener {
    val events = CopyOnWriteArrayList<String>()
    val errors = CopyOnWriteArrayList<HMSException>()
    var room: HMSRoom? = null
    var previewTracks: Array<HMSTrack> = emptyArray()

    override fun onPreview(room: HMSRoom, localTracks: Array<HMSTrack>) {
        this.room = room
        previewTracks = localTracks
        events += "preview:${localTracks.map { it.type }.sorted()}"
    }
    override fun onJoin(room: HMSRoom) {
        this.room = room
        events += "join"
    }
    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) { events += "room:$type" }
    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) { events += "peer:$type:${peer.name}" }
    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) { events += "track:$type:${peer.name}:${track.type}" }
    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
    override fun onMessageReceived(message: HMSMessage) { events += "message:${message.sender.name}:${message.message}" }
    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {}
    override fun onError(error: HMSException) {
        errors += error
        events += "error:${error.code}"
    }
}

/** Lets the paused main looper run until [done] holds, for at most [timeoutMs]. */
fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Camera and microphone permissions, and a front camera, for the local tracks. */
fun prepareDevice(context: Context) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    if ("0" !in cameraManager.cameraIdList) shadowOf(cameraManager).addCamera("0", characteristics)
}

@RunWith(RobolectricTestRunner::class)
class SDKDelegateTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: ConferenceServer

    @Before
    fun setUp() {
        prepareDevice(context)
        server = ConferenceServer().start()
    }

    @After
    fun tearDown() {
        server.close()
    }

    private fun config(user: String, role: String = "host", token: String = ConferenceServer.token("room", role, user)) =
        HMSConfig(user, token, initEndpoint = server.initUrl)

    private fun joined(user: String): Pair<SDKDelegate, Recorder> {
        val sdk = SDKDelegate(context)
        val recorder = Recorder()
        sdk.join(config(user), recorder)
        waitFor("$user to join") { "join" in recorder.events }
        return sdk to recorder
    }

    private fun left(sdk: SDKDelegate) {
        var done = false
        sdk.leave(object : HMSActionResultListener {
            override fun onSuccess() { done = true }
            override fun onError(error: HMSException) = fail("leave failed: $error")
        })
        waitFor("leave") { done }
    }

    @Test
    fun previewGivesLocalTracksAndNetworkQuality() {
        val sdk = SDKDelegate(context)
        val recorder = Recorder()
        sdk.preview(config("alice").apply { captureNetworkQualityInPreview = true }, recorder)

        waitFor("preview") { recorder.events.any { it.startsWith("preview") } }
        assertEquals("preview:[AUDIO, VIDEO]", recorder.events.first { it.startsWith("preview") })
        waitFor("network quality") { "peer:NETWORK_QUALITY_UPDATED:alice" in recorder.events }
        assertTrue(sdk.store.localPeer!!.networkQuality!!.downlinkQuality > 0)
        assertTrue(recorder.errors.isEmpty())
        left(sdk)
    }

    @Test
    fun twoPeersSeeEachOtherJoinWithTheirTracks() {
        val (alice, aliceSaw) = joined("alice")
        val (bob, bobSaw) = joined("bob")

        waitFor("alice to see bob and his tracks") {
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
        assertTrue(aliceSaw.events.toString(), "track:TRACK_REMOVED:bob:AUDIO" in aliceSaw.events)
        assertEquals(null, bob.store.localPeer)

        val bobAgain = Recorder()
        bob.join(config("bob"), bobAgain)
        waitFor("bob to join again") { "join" in bobAgain.events }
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
        val endpoint = server.initUrl
        server.close()
        SDKDelegate(context).preview(HMSConfig("alice", ConferenceServer.token("room", "host", "alice"), initEndpoint = endpoint), recorder)
        waitFor("error", timeoutMs = 90_000) { recorder.errors.isNotEmpty() }
        assertEquals(2003, recorder.errors.first().code)
    }

    @Test
    fun joinWhileJoinedReachesOnError() {
        val (alice, _) = joined("alice")
        val second = Recorder()
        alice.join(config("alice"), second)
        waitFor("error") { second.errors.isNotEmpty() }
        assertEquals(8001, second.errors.first().code)
        left(alice)
    }
}
