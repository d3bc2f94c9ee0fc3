/*
 * Lists the calls the transport makes to the signalling server. open connects to the given URI,
 * and join then sends the publish offer and returns the server's answer. Suspending calls wait for
 * the server's reply; plain calls send and return at once. The params each request carries are
 * HMSParams subclasses. Messages the server sends unasked go to observer.
 */
package live.hms.video.signal

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.events.IAnalyticsTransport
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.polls.models.answer.PollAnswerResponse
import live.hms.video.polls.network.PollListResponse
import live.hms.video.polls.network.PollQuestionGetResponse
import live.hms.video.polls.network.PollResultsResponse
import live.hms.video.sdk.models.FindPeerResponse
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.PeerListIteratorOptions
import live.hms.video.sdk.models.TranscriptionStartResponse
import live.hms.video.sdk.models.TranscriptionStopResponse
import live.hms.video.sdk.models.TranscriptionsMode
import live.hms.video.sessionstore.SetMetadataListenerResult
import live.hms.video.sessionstore.SetSessionMetadataResult
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.whiteboard.network.HMSCreateWhiteBoardResponse
import live.hms.video.whiteboard.network.HMSGetWhiteBoardResponse

/**
 * The signalling channel to the server: requests that wait for a reply are suspending, messages
 * that expect none are plain. Server notifications go to [observer]. Analytics events travel
 * through it as well, so it is also an [IAnalyticsTransport].
 */
interface ISignal : IAnalyticsTransport {

    /**
     * Gets the server's offers, trickles, notifications and errors, and the socket's failures.
     */
    val observer: ISignalEventsObserver

    val isConnected: Boolean

    suspend fun open(uri: String)

    /**
     * data is the peer metadata, and serverSideSubscribeDegradation is sent as server_sub_degrade.
     * The returned description is the server's answer to offer.
     */
    suspend fun join(
        name: String,
        data: String,
        serverSideSubscribeDegradation: Boolean,
        offer: HMSSessionDescription
    ): HMSSessionDescription

    /**
     * Renegotiates publishing by sending a new offer with the published tracks, which the request
     * keys by track id, and returns the server's answer.
     */
    suspend fun offer(offer: HMSSessionDescription, tracks: List<HMSNotifications.Track>): HMSSessionDescription

    /**
     * A plain send with no reply. SignalObserver.onOffer calls it after setting the local
     * description of the subscribe connection.
     */
    fun answer(answer: HMSSessionDescription)

    /**
     * Sends an ICE candidate together with the role of the connection it belongs to, which goes
     * out as HMSParams.Trickle's numeric target.
     */
    fun trickle(trickle: HMSTrickle)

    suspend fun sendMessage(params: HMSParams)

    fun trackUpdate(tracks: List<HMSNotifications.Track>)

    suspend fun leave()

    suspend fun roleChangeRequest(forPeerId: String, force: Boolean, role: String)

    suspend fun roleChangeAccept(token: String, role: String)

    suspend fun removePeer(peerId: String, reason: String)

    suspend fun endRoom(reason: String, lock: Boolean): Boolean

    /**
     * Mutes or unmutes a single track of peerId.
     */
    suspend fun changeTrackState(hmsTrack: HMSTrack, peerId: String, mute: Boolean)

    /**
     * Mutes or unmutes many tracks in one request. A null type, source or roles is left out of it.
     */
    suspend fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        requestedByPeerId: String
    )

    suspend fun startRtmpOrRecording(config: HMSRecordingConfig)

    suspend fun startHLSStreaming(config: HMSHLSConfig)

    suspend fun stopHLSStreaming(config: HMSHLSConfig?)

    suspend fun stopRtmpAndRecording()

    suspend fun changeName(name: String)

    suspend fun changeMetadata(metadata: String)

    suspend fun close()

    /**
     * Starts a peer search. Its response carries the iterator id that peerIterNext takes to fetch
     * the next page of up to limit peers.
     */
    suspend fun findPeer(options: PeerListIteratorOptions?): FindPeerResponse

    suspend fun peerIterNext(iteratorId: String, limit: Int): FindPeerResponse

    /** A page of the peers whose name holds [query], as the server wrote it (PeerNameSearchResponse is internal). */
    suspend fun searchByName(query: String, limit: Int, offset: Long): JsonObject

    suspend fun startTranscription(mode: TranscriptionsMode): TranscriptionStartResponse

    suspend fun stopTranscription(mode: TranscriptionsMode): TranscriptionStopResponse

    // Session store, whiteboard and polls: requests whose reply is the result. Where the reply type
    // is internal, the transport reads it from the JSON.
    suspend fun setSessionMetadata(key: String, data: JsonElement?): SetSessionMetadataResult
    /**
     * Returns the value stored under key as raw JSON.
     */
    suspend fun getSessionMetadata(key: String): JsonElement
    suspend fun listenMetadataChange(keys: List<String>): SetMetadataListenerResult
    suspend fun createWhiteboard(options: HMSParams.Options): HMSCreateWhiteBoardResponse
    suspend fun getWhiteboard(id: String): HMSGetWhiteBoardResponse
    suspend fun setPollInfo(params: HMSParams.SetPollParams): JsonElement
    suspend fun setPollQuestions(params: HMSParams.PollQuestionsSet): JsonElement
    /**
     * startPoll and stopPoll send only the poll id.
     */
    suspend fun startPoll(pollId: String)
    suspend fun stopPoll(pollId: String)
    suspend fun setPollResponses(params: HMSParams.PollResponseSet): PollAnswerResponse
    suspend fun getPollResponses(params: HMSParams.PollResponsesQuery): JsonElement
    suspend fun getPollResult(pollId: String): PollResultsResponse
    suspend fun getPollLeaderboard(params: HMSParams.PollLeaderboardQuery): JsonElement
    suspend fun getPollQuestions(pollId: String): PollQuestionGetResponse
    suspend fun getPollList(params: HMSParams.PollListQuery): PollListResponse
}
