/*
 * Declares the internal transport contract the SDK calls to reach a room: connecting and joining,
 * publishing local and screen-share tracks, sending requests, and reading RTC stats. Apart from
 * the state and socket getters, the analytics update and the listener property, every member is a
 * suspend function, so callers must run it from a coroutine. join and connect share the same
 * default init endpoint. Results come back as typed response models, and most management calls
 * return nothing.
 */
package live.hms.video.transport

import android.app.Notification
import android.content.Context
import android.content.Intent
import live.hms.video.diagnostics.ITransportListener
import com.google.gson.JsonElement
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.FindPeerResponse
import live.hms.video.polls.models.answer.PollAnswerResponse
import live.hms.video.polls.network.HMSPollLeaderboardResponse
import live.hms.video.polls.network.PollCreateResponse
import live.hms.video.polls.network.PollGetResponsesReply
import live.hms.video.polls.network.PollListResponse
import live.hms.video.polls.network.PollQuestionGetResponse
import live.hms.video.polls.network.PollResultsResponse
import live.hms.video.polls.network.SetQuestionsResponse
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.PeerListIteratorOptions
import live.hms.video.sdk.models.PeerNameSearchResponse
import live.hms.video.sdk.models.PerformanceMeasurement
import live.hms.video.sdk.models.TranscriptionStartResponse
import live.hms.video.sdk.models.TranscriptionStopResponse
import live.hms.video.sdk.models.TranscriptionsMode
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.sessionstore.SessionMetadataResult
import live.hms.video.sessionstore.SetMetadataListenerResult
import live.hms.video.sessionstore.SetSessionMetadataResult
import live.hms.video.signal.init.InitConfig
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.transport.models.TransportState
import live.hms.video.whiteboard.network.HMSCreateWhiteBoardResponse
import live.hms.video.whiteboard.network.HMSGetWhiteBoardResponse
import org.webrtc.RTCStatsReport

internal interface ITransport {

    val state: TransportState

    val analyticsEventsService: AnalyticsEventsService

    /**
     * Unlike connect, join returns nothing, so any init configuration a caller needs must come
     * from connect.
     */
    suspend fun join(
        authToken: String,
        peerId: String,
        peerName: String,
        data: String,
        serverSideSubscribeDegradation: Boolean,
        endpoint: String = "https://prod-init.100ms.live/init"
    )


    /**
     * endpoint has a default but peerId after it does not, so callers must name peerId or pass
     * endpoint positionally; performanceMeasurement must be given even when null, and a null
     * InitConfig result must be handled.
     */
    suspend fun connect(
        token: String,
        endpoint: String = "https://prod-init.100ms.live/init",
        peerId: String,
        source: RetrySchedulerState = RetrySchedulerState.PREVIEW,
        performanceMeasurement: PerformanceMeasurement?
    ): InitConfig?

    fun updateAnalyticsParams(token: String? = null, peerId: String? = null, sessionId: String? = null)

    val isSocketConnectionOpen: Boolean

    suspend fun leave()

    /**
     * force is passed through as given, so one signature serves both forced and requested role
     * changes.
     */
    suspend fun roleChangeRequest(forPeerId: String, toRoleName: String, force: Boolean)

    suspend fun roleChangeAccept(
        token: String,
        toRoleName: String
    )

    /**
     * The result is nullable, so callers must handle a track that could not be created.
     */
    suspend fun getLocalTrackByType(
        context: Context,
        hmsTrackSettings: HMSTrackSettings,
        hmsTrackType: HMSTrackType
    ): HMSTrack?

    suspend fun getScreenShareTrack(
        context: Context,
        hmsTrackSettings: HMSTrackSettings,
        mediaProjectionPermissionResultData: Intent?,
        screenShareNotification: Notification?,
    ): HMSTrack?

    suspend fun publishScreenshare(track: HMSTrack)
    /**
     * Takes no track, unlike publishScreenshare, so the implementation must know which
     * screen-share track is current.
     */
    suspend fun unpublishScreenshare()

    /**
     * Array<out HMSTrack> accepts arrays of any HMSTrack subtype; the returned list is nullable.
     */
    suspend fun publish(
        tracks: Array<out HMSTrack>
    ): List<HMSTrack>?

    suspend fun unpublish(
        tracks: Array<out HMSTrack>
    )

    suspend fun sendMessage(params: HMSParams)

    /**
     * Both stats calls may return null, so readers must check before use.
     */
    suspend fun getPublishPacketStats(): RTCStatsReport?
    suspend fun getSubscribePacketStats(): RTCStatsReport?

    suspend fun removePeerRequest(peerId: String, reason: String)


    /**
     * The Boolean result reports the outcome, and lock is passed along with the reason.
     */
    suspend fun endRoom(reason: String, lock: Boolean): Boolean

    suspend fun changeTrackState(hmsTrack: HMSTrack, peerId: String, mute: Boolean)

    /**
     * This overload targets no single peer's track but filters by type, source and roles, each
     * nullable, and records requestedBy.
     */
    suspend fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        requestedBy: String
    )


    suspend fun startRtmpOrRecording(config: HMSRecordingConfig)
    suspend fun startHLSStreaming(config: HMSHLSConfig)
    /**
     * config is nullable here, while startHLSStreaming requires one.
     */
    suspend fun stopHLSStreaming (config:HMSHLSConfig?)
    suspend fun stopRtmpAndRecording()
    suspend fun changeName(name: String)
    suspend fun changeMetadata(metadata: String)

    suspend fun findPeer(options: PeerListIteratorOptions?): FindPeerResponse
    /**
     * Takes an iteratorId plus a page limit and returns the same FindPeerResponse type as
     * findPeer.
     */
    suspend fun peerIterNext(iteratorId: String, limit: Int): FindPeerResponse
    /**
     * offset is a Long while limit is an Int.
     */
    suspend fun searchByName(query: String, limit: Int, offset: Long): PeerNameSearchResponse
    suspend fun startTranscription(mode: TranscriptionsMode): TranscriptionStartResponse
    suspend fun stopTranscription(mode: TranscriptionsMode): TranscriptionStopResponse
    /** Told of each connection step, for the connectivity check. */
    var diagnosticListener: ITransportListener?
    // Session store, whiteboard and polls, passed to the signal.
    suspend fun setSessionMetadata(key: String, data: JsonElement?): SetSessionMetadataResult
    suspend fun getSessionMetadata(key: String): SessionMetadataResult
    suspend fun listenMetadataChange(keys: List<String>): SetMetadataListenerResult
    suspend fun createWhiteboard(options: HMSParams.Options): HMSCreateWhiteBoardResponse
    suspend fun getWhiteboard(id: String): HMSGetWhiteBoardResponse
    suspend fun setPollInfo(params: HMSParams.SetPollParams): PollCreateResponse
    suspend fun setPollQuestions(params: HMSParams.PollQuestionsSet): SetQuestionsResponse
    /**
     * startPoll and stopPoll take only the poll id and return nothing.
     */
    suspend fun startPoll(pollId: String)
    suspend fun stopPoll(pollId: String)
    suspend fun setPollResponses(params: HMSParams.PollResponseSet): PollAnswerResponse
    suspend fun getPollResponses(params: HMSParams.PollResponsesQuery): PollGetResponsesReply
    suspend fun getPollResult(pollId: String): PollResultsResponse
    suspend fun getPollLeaderboard(params: HMSParams.PollLeaderboardQuery): HMSPollLeaderboardResponse
    suspend fun getPollQuestions(pollId: String): PollQuestionGetResponse
    suspend fun getPollList(params: HMSParams.PollListQuery): PollListResponse
}
