/*
 * Exercises local media features of SDKDelegate inside a Robolectric app. These are screen share
 * through a bound HMSScreenCaptureService, camera switching, video plugins and their frame rate,
 * noise cancellation availability, and muting while another app holds audio focus. Outcomes
 * records each action result in call order, and CountingPlugin counts the frames it gets and
 * passes each one back unchanged. Tests join with joined() or joinedAs(), act, and then wait on
 * events or counters, because SDK callbacks come from other threads.
 */
package live.hms.video.sdk

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.res.AssetManager
import android.media.AudioManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.IAnalyticsTransport
import live.hms.video.factories.noisecancellation.AvailabilityStatus
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.media.tracks.HMSTrackSource
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.plugin.video.HMSVideoPluginType
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.services.HMSScreenCaptureService
import live.hms.video.stubs.server.receivedAnalytics
import live.hms.video.stubs.server.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.webrtc.VideoFrame

/** Records each outcome as "ok" or "error:<code>". */
private class Outcomes : HMSActionResultListener {
    /**
     * A thread-safe list, since results can arrive on SDK threads while the test reads them.
     */
    val seen = CopyOnWriteArrayList<String>()
    override fun onSuccess() { seen += "ok" }
    override fun onError(error: HMSException) { seen += "error:${error.code}" }
}

/** Counts the frames it is given and hands them on unchanged. */
private class CountingPlugin(
    private val name: String,
    override val pluginType: HMSVideoPluginType = HMSVideoPluginType.TRANSFORM,
    private val onInit: () -> Unit = {},
) : HMSVideoPlugin {
    // An AtomicInteger, because frames are counted on whatever thread delivers them while the test
    // thread reads the count.
    val frames = AtomicInteger()
    override fun getName() = name
    override fun isSupported() = true
    // init runs onInit, which lets a test act while this plugin is still being added.
    override fun init() = onInit()
    override fun processVideoFrame(input: VideoFrame, outputListener: HMSPluginResultListener?, skipProcessing: Boolean?) {
        frames.incrementAndGet()
        // Handing the input frame straight back leaves the video unchanged after the count.
        outputListener?.onOutputResult(input)
    }
    override fun stop() {}
}

/** Screen share, camera switch, video plugins, noise cancellation and mute on a phone call. */
class MediaTest : RoomTest() {

    /**
     * Joins with a fresh Recorder and returns it once the local peer has a video track, so callers
     * can use that track at once.
     */
    private fun SDKDelegate.joinedAs(user: String) = Recorder().also { recorder ->
        join(config(user), recorder)
        waitFor("$user's video") { store.localPeer?.videoTrack != null }
    }

    @Test
    fun screenShareIsSeenAddedAndRemoved() {
        // Android would bind the declared service; Robolectric binds the one the test registers.
        val service = Robolectric.setupService(HMSScreenCaptureService::class.java)
        val name = ComponentName(context, HMSScreenCaptureService::class.java)
        // Any bindService call for this ComponentName receives the binder that the service's
        // onBind returns.
        shadowOf(context as Application).setComponentNameAndServiceForBindService(name, service.onBind(Intent().setComponent(name)))
        val (alice, _) = joined("alice")
        val (bob, bobSaw) = joined("bob")
        // The count uses exact matches, so each add or removal of alice's video raises it by one.
        // Her camera is the first TRACK_ADDED.
        fun seen(update: String) = bobSaw.events.count { it == "track:$update:alice:VIDEO" }
        waitFor("bob to see alice's camera") { seen("TRACK_ADDED") == 1 }
        val outcomes = Outcomes()

        alice.startScreenshare(outcomes, Intent())
        waitFor("bob to see alice's screen") { seen("TRACK_ADDED") == 2 }
        // getRemoteTrackCopy gives pairs, and the second element holds the track. A track whose
        // source is SCREEN shows the share arrived as a screen track.
        assertTrue(bob.store.getRemoteTrackCopy().any { it.second.track.source == HMSTrackSource.SCREEN })
        alice.stopScreenshare(outcomes)
        waitFor("bob to see it removed") { seen("TRACK_REMOVED") == 1 }

        // The projection ending outside the app (the service's capture stops) ends the share too.
        alice.startScreenshare(outcomes, Intent())
        waitFor("bob to see alice's screen again") { seen("TRACK_ADDED") == 3 }
        // The share ends on the capture's end only once it collects endFlow. The wait for one
        // subscriber must therefore come before stopCapturer, or the end could be missed.
        waitFor("the share to listen for the end") { (service.endFlow as MutableSharedFlow<*>).subscriptionCount.value == 1 }
        service.stopCapturer()
        waitFor("bob to see it removed again") { seen("TRACK_REMOVED") == 2 }

        // A share stopped after the service was lost still lets go of its binding.
        alice.startScreenshare(outcomes, Intent())
        waitFor("bob to see alice's screen a third time") { seen("TRACK_ADDED") == 4 }
        val app = shadowOf(context as Application)
        // This simulates the service going away. The stop that follows must still unbind, leaving
        // no bound connections.
        app.boundServiceConnections.single().onServiceDisconnected(name)
        alice.stopScreenshare(outcomes)
        waitFor("bob to see it removed a third time") { seen("TRACK_REMOVED") == 3 }
        assertTrue(app.boundServiceConnections.isEmpty())
        // There are five results: three starts and two explicit stops, all ok. The share ended by
        // stopping the capture reports nothing to outcomes.
        waitFor("the outcomes") { outcomes.seen.size == 5 }
        assertEquals(listOf("ok", "ok", "ok", "ok", "ok"), outcomes.seen)
        // No auxiliary track remains on alice after the three shares have ended.
        assertTrue(alice.store.localPeer!!.auxiliaryTracks.isEmpty())
        left(bob)
        left(alice)
    }

    @Test
    fun cameraSwitchesToTheNextByFacingAndById() {
        val alice = SDKDelegate(context)
        alice.joinedAs("alice")
        val track = alice.store.localPeer!!.videoTrack!!
        val outcomes = Outcomes()
        runBlocking {
            track.switchCamera(outcomes) // front "0" to back "1"
            track.switchCamera(CameraFacing.BACK, outcomes) // the camera in use: nothing to switch
            track.switchCamera(CameraFacing.FRONT, outcomes)
            track.switchCamera("1", outcomes)
            track.switchCamera("9", outcomes) // no such camera
        }
        // The five calls give five results in the order they were made, and only the unknown id
        // fails.
        assertEquals(listOf("ok", "ok", "ok", "ok", "error:3005"), outcomes.seen)
        left(alice)
    }

    @Test
    fun videoPluginGetsTheFramesAndReportsItsAnalytics() {
        val alice = SDKDelegate(context, analyticsEventLevel = HMSAnalyticsEventLevel.INFO)
        alice.joinedAs("alice")
        val analytics = CopyOnWriteArrayList<String>()
        // A transport added to the analytics service receives each event's name, so the plugin's
        // stats event can be checked without the server.
        alice.transportLayer.analyticsEventsService.addTransport(object : IAnalyticsTransport {
            override fun event(event: AnalyticsEvent) { analytics += event.name }
        })
        val outcomes = Outcomes()
        var secondAdd: HMSException? = null
        // The second add is tried from inside the first plugin's init, while the first add is
        // still running.
        val plugin = CountingPlugin("counter") {
            secondAdd = assertThrows(HMSException::class.java) { alice.addPlugin(CountingPlugin("second"), outcomes) }
        }

        // The asserts right after this line rely on addPlugin having run init and reported ok by
        // the time it returns.
        alice.addPlugin(plugin, outcomes)
        assertEquals(listOf("ok"), outcomes.seen)
        assertEquals(7003, secondAdd!!.code) // an add while another is in progress
        waitFor("frames through the plugin") { plugin.frames.get() > 3 }
        alice.removePlugin(plugin)
        // If the stats event is missing, the names that were seen are printed as the failure
        // message.
        assertTrue(analytics.toString(), "mediaPlugin.stats" in analytics)
        left(alice)
    }

    @Test
    fun analyzePluginAtALowerRateLeavesEveryFrameInTheVideo() {
        val alice = SDKDelegate(context)
        alice.joinedAs("alice")
        val plugin = CountingPlugin("analyzer", HMSVideoPluginType.ANALYZE)
        alice.addPlugin(plugin, Outcomes(), pluginFrameRate = 8) // every third of the camera's 24
        val sent = AtomicInteger()
        // The sink counts the frames that leave the track, which an ANALYZE plugin is not meant to
        // thin out.
        alice.store.localPeer!!.videoTrack!!.addSink { sent.incrementAndGet() }
        val before = plugin.frames.get()
        waitFor("frames through the plugin") { plugin.frames.get() - before > 5 }
        val analyzed = plugin.frames.get() - before
        // At 8 frames of the camera's 24, about three frames are sent for each analyzed one. The
        // check asks for at least two, which leaves room for timing but still fails if the video
        // drops to the plugin's rate.
        assertTrue("$analyzed analyzed, ${sent.get()} sent", sent.get() >= 2 * analyzed)
        left(alice)
    }

    @Test
    fun noiseCancellationRunsWhenItsModelIsBundledAndTheRoomAllowsIt() {
        val withoutModel = SDKDelegate(context)
        // Without the model asset, availability is NotAvailable and the reason mentions import.
        // The setter that follows is then ignored.
        assertTrue((withoutModel.isNoiseCancellationAvailable() as AvailabilityStatus.NotAvailable).reason.contains("import"))
        withoutModel.noiseCancellationEnabled = true
        assertFalse(withoutModel.noiseCancellationEnabled)

        // The model as an app asset, the way an app that adds the model's library has it.
        val apk = File.createTempFile("model", ".apk").apply { deleteOnExit() }
        // The file is a zip that holds an entry under the assets path being checked, written with
        // 16 bytes.
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/hms/100ms_noise_cancellation_model")); it.write(ByteArray(16)) }
        // addAssetPath is called by reflection to add the temporary zip to the app's assets.
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(context.assets, apk.path)
        val alice = SDKDelegate(context, analyticsEventLevel = HMSAnalyticsEventLevel.INFO)
        // The room's flags arrive with the join.
        assertTrue((alice.isNoiseCancellationAvailable() as AvailabilityStatus.NotAvailable).reason.contains("dashboard"))
        // Before the join, enabling is still ignored, because availability is NotAvailable.
        alice.noiseCancellationEnabled = true
        assertFalse(alice.noiseCancellationEnabled)

        alice.joinedAs("alice")
        // After the join, the room's flags make noise cancellation Available, and the setter now
        // takes effect both ways.
        assertEquals(AvailabilityStatus.Available, alice.isNoiseCancellationAvailable())
        alice.noiseCancellationEnabled = true
        assertTrue(alice.noiseCancellationEnabled)
        alice.noiseCancellationEnabled = false
        assertFalse(alice.noiseCancellationEnabled)
        // Each turn is reported to the service as it happens.
        waitFor("the reports") { server.receivedAnalytics().count { it.str("name") == "noiseCancellation.stats" } == 2 }
        left(alice)
    }

    @Test
    fun phoneCallMutesTheLocalTracksUntilItEnds() {
        // The shadow AudioManager exposes the last focus request, from which the test takes a
        // peer's focus listener.
        val focus = shadowOf(context.getSystemService(AudioManager::class.java))
        val (alice, aliceSaw) = joined("alice")
        waitFor("alice to take the audio focus") { focus.lastAudioFocusRequest != null }
        val alicesFocus = focus.lastAudioFocusRequest
        val (bob, bobSaw) = joined("bob")
        // Both peers share one AudioManager here, so bob's request is told apart from alice's by
        // identity and not by equality.
        waitFor("bob to take the audio focus") { focus.lastAudioFocusRequest !== alicesFocus }
        // The listener of the last request belongs to bob, so the phone call is applied to bob
        // only.
        val call = focus.lastAudioFocusRequest.listener
        fun aliceSawBob(update: String) = listOf("AUDIO", "VIDEO").all { "track:$update:bob:$it" in aliceSaw.events }
        waitFor("alice to see bob's tracks") { aliceSawBob("TRACK_ADDED") }

        // A call takes the focus for a while and gives it back when it ends.
        waitFor("alice to see bob muted") { call.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); aliceSawBob("TRACK_MUTED") }
        waitFor("bob told of the mute") { "room:ROOM_MUTED" in bobSaw.events }
        // Bob's own audio track must be muted, matching what alice sees.
        assertTrue(bob.store.localPeer!!.audioTrack!!.isMute)
        waitFor("alice to see bob unmuted") { call.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); aliceSawBob("TRACK_UNMUTED") }
        waitFor("bob told of the unmute") { "room:ROOM_UNMUTED" in bobSaw.events }
        // After focus returns, bob's video must no longer be muted.
        assertFalse(bob.store.localPeer!!.videoTrack!!.isMute)
        left(bob)
        left(alice)
    }
}
