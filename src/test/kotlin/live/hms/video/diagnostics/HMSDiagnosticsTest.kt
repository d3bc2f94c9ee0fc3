/*
 * Exercises HMSDiagnostics against RoomTest's stub server. The camera checks look for frames and a
 * facing switch, the mic checks for reported levels and recorder release, the speaker checks for
 * the test audio followed by the mic recording, and the connectivity checks for a join of a
 * region's test room and the report that follows. Media runs on Robolectric shadows, so
 * main-looper tasks run only when idle advances the paused looper, and waitFor polls a condition.
 * Each test builds its own diagnostics pointed at the stub server. The connectivity tests also set
 * DiagnosticTokenService.endpoint, a shared static field.
 */
package live.hms.video.diagnostics

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import live.hms.video.diagnostics.models.ConnectivityCheckResult
import live.hms.video.diagnostics.models.ConnectivityState
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.RoomTest
import live.hms.video.sdk.SDKDelegate
import live.hms.video.sdk.waitFor
import live.hms.video.stubs.server.diagnosticsTokenUrl
import live.hms.video.stubs.server.testAudioUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

class HMSDiagnosticsTest : RoomTest() {
    /**
     * One object serves as both the connectivity listener and the mic listener; the copy-on-write
     * lists and volatile fields let the test thread read values that callbacks wrote on other
     * threads.
     */
    private class Checks : ConnectivityCheckListener, HMSAudioDeviceCheckListener {
        val states = CopyOnWriteArrayList<ConnectivityState>()
        val levels = CopyOnWriteArrayList<Int>()
        @Volatile var result: ConnectivityCheckResult? = null
        @Volatile var micStarted = false

        override fun onConnectivityStateChanged(state: ConnectivityState) { states += state }
        override fun onCompleted(result: ConnectivityCheckResult) { this.result = result }
        override fun onSuccess() { micStarted = true }
        override fun onAudioLevelChanged(decibel: Int) { levels += decibel }
        /**
         * Any mic error fails the test at once, while connectivity errors are checked through
         * result.errors instead.
         */
        override fun onError(error: HMSException) = fail("mic check failed: $error")
    }

    /**
     * Each call builds a fresh instance and points its init and test-audio URLs at the stub
     * server.
     */
    private fun diagnostics() = HMSDiagnostics(SDKDelegate(context), null).apply {
        initEndpoint = server.initUrl
        testAudioUrl = server.testAudioUrl
    }

    /**
     * idleFor advances the paused main looper's clock by ms and runs every task that falls due
     * within that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun cameraCheckHandsTheCameraFramesToTheSink() {
        val diagnostics = diagnostics()
        val frames = AtomicInteger()
        diagnostics.startCameraCheck(listener = object : HMSCameraCheckListener {
            override fun onVideoTrack(localVideoTrack: HMSVideoTrack) = localVideoTrack.addSink { frames.incrementAndGet() }
            override fun onError(error: HMSException) = fail("camera check failed: $error")
        })
        // Waiting for three frames shows that capture keeps delivering frames, not just one; the
        // video input report must then read as passed.
        waitFor("camera frames") { frames.get() >= 3 }
        assertTrue(diagnostics.result.deviceTestReport.videoInputReport.isPassed)
        diagnostics.stopCameraCheck()
    }

    @Test
    fun cameraCheckCapturesTheAskedFacing() {
        val diagnostics = diagnostics()
        val track = AtomicReference<HMSLocalVideoTrack>()
        diagnostics.startCameraCheck(CameraFacing.BACK, object : HMSCameraCheckListener {
            override fun onVideoTrack(localVideoTrack: HMSVideoTrack) = track.set(localVideoTrack as HMSLocalVideoTrack)
            override fun onError(error: HMSException) = fail("camera check failed: $error")
        })
        waitFor("the camera track") { track.get() != null }
        val switches = CopyOnWriteArrayList<String>()
        // The check starts on the back camera, so switching to the front must call onSuccess
        // exactly once. A failure is recorded as "error:" plus its code, so a mismatch shows the
        // code in the assertion message.
        runBlocking { // from the back camera in use to the front one; a switch to the camera in use is ignored
            track.get().switchCamera(CameraFacing.FRONT, object : HMSActionResultListener {
                override fun onSuccess() { switches += "ok" }
                override fun onError(error: HMSException) { switches += "error:${error.code}" }
            })
        }
        assertEquals(listOf("ok"), switches)
        diagnostics.stopCameraCheck()
    }

    @Test
    fun micCheckRecordsAndReportsLevels() {
        val diagnostics = diagnostics()
        val checks = Checks()
        diagnostics.startMicCheck(context, checks)
        // Advancing 100 ms of looper time must yield the success callback and at least five level
        // readings.
        idle(100)
        assertTrue(checks.micStarted)
        assertTrue("levels: ${checks.levels}", checks.levels.size >= 5)
        assertTrue(diagnostics.result.deviceTestReport.audioInputReport.isPassed)
        diagnostics.stopMicCheck()
    }

    @Test
    fun micCheckAgainReleasesTheEarlierRecorder() {
        val diagnostics = diagnostics()
        // recorder is private, so the test reads it through reflection to get hold of the first
        // MediaRecorder.
        val recorder = HMSDiagnostics::class.java.getDeclaredField("recorder").apply { isAccessible = true }
        diagnostics.startMicCheck(context, Checks())
        val first = recorder.get(diagnostics) as MediaRecorder
        diagnostics.startMicCheck(context, Checks())
        // Starting the mic check a second time must release the earlier recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).state)
        diagnostics.stopMicCheck()
    }

    @Test
    fun speakerCheckPlaysTheTestAudioThenTheRecording() {
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        // Every shadow player is collected in creation order, so players.last() is always the
        // newest one.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // The recording path is the file the mic check writes in the cache directory. Each data
        // source gets MediaInfo(500, 0), a 500 ms clip with no preparation delay, so prepare
        // completes right away.
        val recording = File(context.cacheDir, "MediaUtil#micAvailTestFile").absolutePath
        listOf(server.testAudioUrl, recording).forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(500, 0)) }
        val diagnostics = diagnostics()

        diagnostics.startSpeakerCheck()
        idle(10)
        assertEquals(DataSource.toDataSource(server.testAudioUrl), players.last().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        diagnostics.stopSpeakerCheck()

        // After a mic check has recorded, the speaker check must play the recording instead of the
        // test audio.
        diagnostics.startMicCheck(context, Checks())
        diagnostics.stopMicCheck()
        diagnostics.startSpeakerCheck()
        idle(10)
        assertEquals(DataSource.toDataSource(recording), players.last().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        assertTrue(diagnostics.result.deviceTestReport.audioOutputReport.isPassed)
    }

    @Test
    fun speakerCheckStartsAgainAfterAFailedOrAStoppedPreparation() {
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // A preparation delay of 100 ms keeps the second start still preparing when
        // stopSpeakerCheck runs, and idle(200) lets the third preparation finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.testAudioUrl), ShadowMediaPlayer.MediaInfo(500, 100))
        val diagnostics = diagnostics()

        diagnostics.startSpeakerCheck()
        // invokeErrorListener makes the first player's preparation fail.
        players.last().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) // the preparation fails
        diagnostics.startSpeakerCheck()
        diagnostics.stopSpeakerCheck() // while it prepares
        diagnostics.startSpeakerCheck()
        idle(200)
        // Each start creates its own player, three in all, and only the last must reach STARTED.
        assertEquals(3, players.size)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        diagnostics.stopSpeakerCheck()
    }

    @Test
    fun connectivityCheckJoinsTheRegionsTestRoomAndReports() {
        DiagnosticTokenService.endpoint = server.diagnosticsTokenUrl
        val checks = Checks()
        val diagnostics = diagnostics()
        diagnostics.startConnectivityCheck("in", checks, 1000)
        waitFor("the test room's media") { checks.states.containsAll(listOf(ConnectivityState.ICE_ESTABLISHED, ConnectivityState.MEDIA_PUBLISHED)) }
        waitFor("the call's stats") { diagnostics.result.mediaServerReport.stats != null }
        // Region "in" leads to the test room "diagnostics-in", and no other room is created.
        assertEquals(listOf("diagnostics-in"), server.rooms())
        // Each poll idles the main looper 100 ms, so looper tasks due by then can run; the paused
        // looper would otherwise hold them.
        waitFor("the check's end") { idle(100); checks.result != null }

        val result = checks.result!!
        // Every ConnectivityState must be reported, with COMPLETED last.
        assertEquals(ConnectivityState.values().toSet(), checks.states.toSet())
        assertEquals(ConnectivityState.COMPLETED, checks.states.last())
        assertTrue(result.signallingReport.isInitConnected && result.signallingReport.isConnected)
        assertEquals(server.initUrl.replace("http:", "ws:").replace("/init", "/ws"), result.signallingReport.websocketUrl)
        assertTrue(result.mediaServerReport.isPublishICEConnected && result.mediaServerReport.isSubcribeICEConnected)
        assertTrue(result.mediaServerReport.stats!!.total.bytesSent > 0)
        assertEquals(emptyList<HMSException>(), result.errors)
        // After completing, the check must leave the test room, which empties the stub server's
        // room list.
        waitFor("the test room's leave") { server.rooms().isEmpty() }
    }

    @Test
    fun micCheckStoppedDuringTheConnectivityCheckLeavesItsTimedEnd() {
        DiagnosticTokenService.endpoint = server.diagnosticsTokenUrl
        val checks = Checks()
        val diagnostics = diagnostics()
        diagnostics.startMicCheck(context, checks)
        diagnostics.startConnectivityCheck("in", checks, 500)
        // Stats appear only after the test room is joined, so the stop below falls after the join.
        waitFor("the call's stats") { diagnostics.result.mediaServerReport.stats != null } // joined: its end is timed
        // Stopping the mic check must not keep the connectivity check from ending; the wait below
        // passes only if its result still arrives.
        diagnostics.stopMicCheck()
        waitFor("the check's end") { idle(100); checks.result != null }
    }

    @Test
    fun failedTokenRequestEndsTheCheckWithTheError() {
        // The stub server answers this path with 404, so the token request fails before any room
        // is joined.
        DiagnosticTokenService.endpoint = server.initUrl.replace("/init", "/diagnostics/none")
        val checks = Checks()
        diagnostics().startConnectivityCheck("in", checks)
        waitFor("the check's end") { checks.result != null }
        // Only STARTING and COMPLETED are reported, the single error carries the 404, and no room
        // exists on the server.
        assertEquals(listOf(ConnectivityState.STARTING, ConnectivityState.COMPLETED), checks.states)
        assertEquals(404, checks.result!!.errors.single().code)
        assertEquals(emptyList<String>(), server.rooms())
    }
}
