/*
 * Helpers for the connection tests. makeLocalTracks builds a local audio track and a camera video
 * track the way the SDK builds them, over a Robolectric-shadowed front camera and an initialised
 * HMSPeerConnectionFactory. RecordingSignal is an ISignal that keeps only the answers and trickles
 * sent to it. Every other signal member throws, so a test fails at once if a connection calls one.
 */
package live.hms.video.connection

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.google.gson.JsonElement
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.streams.HMSLocalStream
import live.hms.video.media.streams.HMSStreamFactory
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.PeerListIteratorOptions
import live.hms.video.sdk.models.TranscriptionsMode
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.signal.ISignal
import live.hms.video.signal.ISignalEventsObserver
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.utils.IdHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/**
 * Local audio and video tracks made the way HMSTransport.getLocalTrackByType makes them: one local
 * stream, tracks from HMSStreamFactory, the camera capturer on a front camera that the test adds.
 */
internal fun makeLocalTracks(
    context: Context,
    videoSettings: HMSVideoTrackSettings = HMSVideoTrackSettings.Builder().build(),
): Pair<HMSLocalAudioTrack, HMSLocalVideoTrack> {
    // The characteristics report a front-facing lens, so the camera added below counts as a front
    // camera.
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // Camera "0" is added only when it is absent, so repeated calls in one process still leave a
    // single camera with that id.
    if ("0" !in cameraManager.cameraIdList) shadowOf(cameraManager).addCamera("0", characteristics)

    // Analytics runs at level OFF; the same service goes to the factory and to the capturer.
    val analytics = AnalyticsEventsService(context, HMSAnalyticsEventLevel.OFF)
    val audioSettings = HMSAudioTrackSettings.Builder().build()
    val trackSettings = HMSTrackSettings.Builder().audio(audioSettings).video(videoSettings).build()
    // The factory has to be initialised before its factory property is read two lines below, with
    // the same audio and video settings that the tracks receive.
    HMSPeerConnectionFactory.initialize(context, trackSettings, analytics)

    // The native stream gets a fresh random id, and both wrappers share one HMSLocalStream, so the
    // audio and video tracks report the same stream id, as ConnectionNegotiationTest expects on
    // the remote side.
    val nativeStream = HMSPeerConnectionFactory.factory.createLocalMediaStream(IdHelper.makeStreamId())
    val stream = HMSLocalStream(nativeStream)
    val audioTrack = HMSStreamFactory.makeLocalAudioTrack(audioSettings)
    // Each native track is added to the native stream as well as wrapped, and the wrapper keeps
    // the settings object the track was made with.
    nativeStream.addTrack(audioTrack)
    val videoTrack = HMSStreamFactory.makeLocalVideoTrack()
    nativeStream.addTrack(videoTrack)
    // Both tracks carry the source "regular"; the video track also owns a capturer built with the
    // same settings and analytics service.
    return Pair(
        HMSLocalAudioTrack(stream = stream, track = audioTrack, settings = audioSettings, source = "regular"),
        HMSLocalVideoTrack(
            stream = stream,
            track = videoTrack,
            settings = videoSettings,
            source = "regular",
            capturer = HMSStreamFactory.makeLocalVideoCapturer(context, videoSettings, analytics)
        )
    )
}

/** A signal that only keeps the trickles and answers the connections send; nothing else is used. */
internal class RecordingSignal : ISignal {
    /**
     * answer and trickle append to these lists under a lock on the list itself, so concurrent adds
     * from connection threads do not interleave.
     */
    val trickles = ArrayList<HMSTrickle>()
    val answers = ArrayList<HMSSessionDescription>()

    override val observer: ISignalEventsObserver get() = TODO()
    /**
     * isConnected is fixed at true.
     */
    override val isConnected = true
    override suspend fun open(uri: String) = TODO()
    override suspend fun join(name: String, data: String, serverSideSubscribeDegradation: Boolean, offer: HMSSessionDescription) = TODO()
    override suspend fun offer(offer: HMSSessionDescription, tracks: List<HMSNotifications.Track>) = TODO()
    override fun answer(answer: HMSSessionDescription) { synchronized(answers) { answers.add(answer) } }
    override fun trickle(trickle: HMSTrickle) { synchronized(trickles) { trickles.add(trickle) } }
    override suspend fun sendMessage(params: HMSParams) = TODO()
    override fun trackUpdate(tracks: List<HMSNotifications.Track>) = TODO()
    override suspend fun leave() = TODO()
    override suspend fun roleChangeRequest(forPeerId: String, force: Boolean, role: String) = TODO()
    override suspend fun roleChangeAccept(token: String, role: String) = TODO()
    override suspend fun removePeer(peerId: String, reason: String) = TODO()
    override suspend fun endRoom(reason: String, lock: Boolean) = TODO()
    override suspend fun changeTrackState(hmsTrack: HMSTrack, peerId: String, mute: Boolean) = TODO()
    override suspend fun changeTrackState(mute: Boolean, type: HMSTrackType?, source: String?, roles: List<String>?, requestedByPeerId: String) = TODO()
    override suspend fun startRtmpOrRecording(config: HMSRecordingConfig) = TODO()
    override suspend fun startHLSStreaming(config: HMSHLSConfig) = TODO()
    override suspend fun stopHLSStreaming(config: HMSHLSConfig?) = TODO()
    override suspend fun stopRtmpAndRecording() = TODO()
    override suspend fun changeName(name: String) = TODO()
    override suspend fun changeMetadata(metadata: String) = TODO()
    override suspend fun close() = TODO()
    override suspend fun startTranscription(mode: TranscriptionsMode) = TODO()
    override suspend fun stopTranscription(mode: TranscriptionsMode) = TODO()
    override fun event(event: AnalyticsEvent) = TODO()
    override suspend fun findPeer(options: PeerListIteratorOptions?) = TODO()
    override suspend fun peerIterNext(iteratorId: String, limit: Int) = TODO()
    override suspend fun searchByName(query: String, limit: Int, offset: Long) = TODO()
    override suspend fun setSessionMetadata(key: String, data: JsonElement?) = TODO()
    override suspend fun getSessionMetadata(key: String) = TODO()
    override suspend fun listenMetadataChange(keys: List<String>) = TODO()
    override suspend fun createWhiteboard(options: HMSParams.Options) = TODO()
    override suspend fun getWhiteboard(id: String) = TODO()
    override suspend fun setPollInfo(params: HMSParams.SetPollParams) = TODO()
    override suspend fun setPollQuestions(params: HMSParams.PollQuestionsSet) = TODO()
    override suspend fun startPoll(pollId: String) = TODO()
    override suspend fun stopPoll(pollId: String) = TODO()
    override suspend fun setPollResponses(params: HMSParams.PollResponseSet) = TODO()
    override suspend fun getPollResponses(params: HMSParams.PollResponsesQuery) = TODO()
    override suspend fun getPollResult(pollId: String) = TODO()
    override suspend fun getPollLeaderboard(params: HMSParams.PollLeaderboardQuery) = TODO()
    override suspend fun getPollQuestions(pollId: String) = TODO()
    override suspend fun getPollList(params: HMSParams.PollListQuery) = TODO()
}
