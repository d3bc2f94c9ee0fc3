/*
 * Shared fixture for the room tests: each test gets a freshly started stub ConferenceServer and a
 * Robolectric application with camera and microphone permissions and two fake cameras. Tests join
 * peers through SDKDelegate pointed at the server's init URL, with a Recorder as listener that
 * turns each callback into a short string. waitFor drives the paused main looper until a condition
 * holds, so asynchronous SDK work can run while tests poll their recorders. left makes a peer
 * leave and waits for the result; the server is closed after each test.
 */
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
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.stubs.server.ConferenceServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Records what the SDK tells the app, as short strings ("peer:PEER_JOINED:bob"). */
class Recorder : HMSUpdateListener, HMSPreviewListener {
    /**
     * Callbacks append to these lists while test code polls them; CopyOnWriteArrayList iterates
     * over a snapshot, so contains and count don't fail if an append lands in between.
     */
    val events = CopyOnWriteArrayList<String>()
    val errors = CopyOnWriteArrayList<HMSException>()
    /**
     * Only onPreview and onJoin set this; room updates leave it pointing at the same HMSRoom, so
     * tests read current state through that object.
     */
    var room: HMSRoom? = null
    var previewTracks: Array<HMSTrack> = emptyArray()

    override fun onPreview(room: HMSRoom, localTracks: Array<HMSTrack>) {
        this.room = room
        previewTracks = localTracks
        // Track types are sorted, so the event reads preview:[AUDIO, VIDEO] whatever order the SDK
        // gave them in.
        events += "preview:${localTracks.map { it.type }.sorted()}"
    }
    override fun onJoin(room: HMSRoom) {
        this.room = room
        events += "join"
    }
    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) { events += "room:$type" }
    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) { events += "peer:$type:${peer.name}" }
    /**
     * Keyed by peer name and track type, e.g. track:TRACK_ADDED:bob:VIDEO.
     */
    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) { events += "track:$type:${peer.name}:${track.type}" }
    val roleChangeRequests = CopyOnWriteArrayList<HMSRoleChangeRequest>()
    val trackStateRequests = CopyOnWriteArrayList<HMSChangeTrackStateRequest>()
    val removals = CopyOnWriteArrayList<HMSRemovedFromRoom>()
    val messages = CopyOnWriteArrayList<HMSMessage>()

    /**
     * Requests are kept whole so tests can accept them or read requestedBy.
     */
    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        roleChangeRequests += request
        events += "roleChangeRequest:${request.suggestedRole.name}"
    }
    override fun onMessageReceived(message: HMSMessage) {
        messages += message
        events += "message:${message.sender.name}:${message.message}"
    }
    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
        trackStateRequests += details
        events += "trackStateRequest:${details.track.type}:${details.mute}"
    }
    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        removals += notification
        events += "removed:${notification.roomWasEnded}"
    }
    override fun onReconnecting(error: HMSException) { events += "reconnecting" }
    override fun onReconnected() { events += "reconnected" }
    /**
     * Errors are kept in full for code checks and are also logged as error:code events.
     */
    override fun onError(error: HMSException) {
        errors += error
        events += "error:${error.code}"
    }
}

/** Lets the paused main looper run until [done] holds, for at most [timeoutMs]. */
fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    // The deadline is computed once; with the default 15000 ms and 20 ms sleeps, the loop makes at
    // most about 750 passes.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // In Robolectric's paused looper mode, tasks posted to the main looper run only when it is
        // idled; without this, SDK callbacks posted there would never arrive.
        shadowOf(Looper.getMainLooper()).idle()
        // The deadline is checked after idling, and a timeout fails the test with the name of what
        // it waited for.
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Camera and microphone permissions, and a front camera "0" and a back camera "1", for the local tracks. */
fun prepareDevice(context: Context) {
    // Grants the two permissions the SDK needs to create local audio and video tracks.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    mapOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        // The id check keeps a repeated call from adding the same camera twice.
        if (id !in cameraManager.cameraIdList) shadowOf(cameraManager).addCamera(id, characteristics)
    }
}

/** A room on a fresh [ConferenceServer] per test, with helpers to join and leave peers. */
@RunWith(RobolectricTestRunner::class)
abstract class RoomTest {
    protected val context: Context get() = RuntimeEnvironment.getApplication()
    protected lateinit var server: ConferenceServer

    @Before
    fun startServer() {
        prepareDevice(context)
        // A new server for each test keeps rooms, peers and state from carrying over between
        // tests.
        server = ConferenceServer().start()
    }

    @After
    fun stopServer() {
        server.close()
    }

    /**
     * The token is built from the room, role and user unless a test passes its own, as the
     * bad-token test does; initEndpoint points the SDK at this test's server.
     */
    protected fun config(user: String, role: String = "host", token: String = ConferenceServer.token("room", role, user)) =
        HMSConfig(user, token, initEndpoint = server.initUrl)

    protected fun joined(user: String, role: String = "host"): Pair<SDKDelegate, Recorder> {
        val sdk = SDKDelegate(context)
        val recorder = Recorder()
        sdk.join(config(user, role), recorder)
        // Returns only after onJoin, so the caller has a joined local peer and a room.
        waitFor("$user to join") { "join" in recorder.events }
        return sdk to recorder
    }

    protected fun left(sdk: SDKDelegate) {
        var done = false
        sdk.leave(object : HMSActionResultListener {
            override fun onSuccess() { done = true }
            // Any leave failure fails the test with that error.
            override fun onError(error: HMSException) = fail("leave failed: $error")
        })
        waitFor("leave") { done }
    }
}
