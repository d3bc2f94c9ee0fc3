/*
 * Carries the SDK's signalling over one WebSocket as JSON-RPC. Outgoing requests either wait for a
 * reply through call() or are sent without waiting through notify(), and incoming frames are
 * routed by whether they carry an id or a method. call() parks a CompletableDeferred in callbacks
 * under a fresh id. onMessage completes it with the reply's result or a ServerErrors, and
 * onFailure fails every one still waiting. open() must finish first, since it waits for onOpen
 * before setting the connected flag; trickle candidates are queued until join() returns, then
 * flushed, and server-initiated trickles, offers and errors reach the observer on
 * HMSCoroutineScope coroutines.
 */
package live.hms.video.signal.jsonrpc

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.models.HMSTrickle
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEvent
import live.hms.video.factories.OkHttpFactory
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.sdk.models.FindPeerResponse
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.PeerListIteratorOptions
import live.hms.video.sdk.models.TranscriptionStartResponse
import live.hms.video.sdk.models.TranscriptionStopResponse
import live.hms.video.sdk.models.TranscriptionsMode
import live.hms.video.polls.models.answer.PollAnswerResponse
import live.hms.video.polls.network.PollListResponse
import live.hms.video.polls.network.PollQuestionGetResponse
import live.hms.video.polls.network.PollResultsResponse
import live.hms.video.sessionstore.SetMetadataListenerResult
import live.hms.video.sessionstore.SetSessionMetadataResult
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.signal.ISignal
import live.hms.video.signal.ISignalEventsObserver
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.signal.jsonrpc.models.JsonRpcRequest
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.IdHelper
import live.hms.video.utils.exceptionSurfacer
import live.hms.video.whiteboard.network.HMSCreateWhiteBoardResponse
import live.hms.video.whiteboard.network.HMSGetWhiteBoardResponse
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Plays two roles: the socket calls its onOpen, onMessage, onFailure and onClosed as the listener,
 * and the SDK calls its ISignal methods; observer receives notifications and failures.
 */
class JSONRpcSignal(override val observer: ISignalEventsObserver): HMSWebSocketListener(), ISignal {

    companion object {
        private const val TAG = "JsonRPCSignal"
    }

    /**
     * Set only after open() sees onOpen, and cleared by onFailure and onClosed; leave() and
     * close() check it, so while it is false they send and close nothing.
     */
    private var _isConnected = false
    override val isConnected: Boolean
        get() = _isConnected

    /**
     * Completed by onOpen, or failed by onFailure before the socket opens; open() replaces it once
     * completed, since a finished deferred would hand back its old result at once. onFailure also
     * checks it to tell a failed connect, which open() throws, from a lost connection, which goes
     * to observer.onFailure.
     */
    private var webSocketOpenDeferred: CompletableDeferred<Boolean> = CompletableDeferred()
    // on-policy-change
    private var onRoleChangeDeferred: CompletableDeferred<Boolean> = CompletableDeferred<Boolean>()

    /**
     * Set by each open() and not cleared in the shown code, so after a close or failure the old
     * reference stays and its send returns false.
     */
    private var socket: WebSocket? = null

    /**
     * Keyed by request id; call() adds the entry and always removes it in finally, and onMessage
     * removes it when the reply arrives, so a late or duplicate reply with the same id goes to
     * observer.onNotification instead. Concurrent, since replies arrive on the socket's reader
     * thread while requests are sent from coroutines.
     */
    private val callbacks = ConcurrentHashMap<String, Callback>()
    /**
     * Candidates that arrive before join() completes; this list's monitor also guards
     * isJoinCompleted, so queueing and flushing cannot interleave.
     */
    private val pendingTrickle = arrayListOf<HMSTrickle>()

    /**
     * method is kept with the deferred so that onMessage can map a server error to the
     * ErrorFactory action of the request that failed; message holds the JSON that was sent.
     */
    private data class Callback(val deferred: CompletableDeferred<String>, val message: String, val method: HMSSignalMethod)

    /**
     * Sends one request and suspends until the reply with the same id completes the deferred; the
     * "result" JSON is then parsed into c, and a server "error" surfaces as ServerErrors. With no
     * socket, or one that is closed or failed, the send fails and so does the call, as NotConnected.
     */
    private suspend fun <T> call(method: HMSSignalMethod, params: HMSParams, c: Class<T>): T {
        // onMessage reads the reply's "id" as a string and looks it up in callbacks, so this id is
        // the key that pairs reply and request.
        val id = IdHelper.makeCallSignalId()
        val deferred = CompletableDeferred<String>()

        val rpcRequest = JsonRpcRequest(
            id = id,
            method = method,
            params = params
        )

        val msg = rpcRequest.toJson()
        // Registered before sending, so a reply that arrives on the socket thread before await()
        // starts still finds its deferred, which keeps the value until awaited.
        callbacks[id] = Callback(deferred, msg, method)
        try {
            HMSLogger.v(TAG, "Sending ws message: [size=${msg.length}] $msg")
            // Caught below and thrown as NotConnected.
            if (!sendSocketMessage(socket, msg)) throw UninitializedPropertyAccessException("socket")
            // Resumes with the raw "result" JSON text from onMessage, or throws the ServerErrors
            // or connection error the deferred was failed with; those are not caught below and
            // reach the caller unchanged. A cancelled wait also leaves through here and still runs
            // the finally.
            val jsonString = deferred.await()

            // Gson maps the result text onto c; callers that need only success pass JsonObject or
            // JSONObject and discard what comes back.
            return GsonUtils.gson.fromJson(jsonString, c)
        }catch (throwable: UninitializedPropertyAccessException) {
            throw ErrorFactory.GenericErrors.NotConnected(
                action = ErrorFactory.Action.NONE,
                description = "Websocket was either not initialized or not connected"
            )
        }
        finally {
            // making sure that the deferred is dropped from queue in any case
            callbacks.remove(id)
        }

    }

    private fun sendSocketMessage(socket: WebSocket?, message: String): Boolean {
        // A null socket, or one that is closed or failed, drops the message and returns false.
        return socket?.send(message) ?: false
    }

    /**
     * Nothing is registered in callbacks and the send's result is ignored, so a dropped message
     * raises no error and nothing waits for a reply.
     */
    private fun notify(method: HMSSignalMethod, params: HMSParams) {
        val rpcRequest = JsonRpcRequest(
            method = method,
            params = params
        )
        val jsonString = rpcRequest.toJson()
        HMSLogger.v(TAG, "Sending ws message: [size=${jsonString.length}] $jsonString")
        sendSocketMessage(socket, jsonString)
    }

    /**
     * Suspends until onOpen completes webSocketOpenDeferred. If onFailure fails it first, the
     * WebSocketConnectionLost or HTTPError is thrown from the await and _isConnected stays false.
     */
    override suspend fun open(uri: String) {
        HMSLogger.d(TAG, "open: Connecting WebSocket to endpoint=$uri ⏰")
        // Check if Deffered was already used once, lets use a new one or else it will just fail without proper callbacks
        if(webSocketOpenDeferred.isCompleted) {webSocketOpenDeferred = CompletableDeferred()}
        // This signal is passed as the listener, so its own callbacks complete the deferred
        // awaited on the next line.
        socket = OkHttpFactory.makeWebSocket(uri, this)
        webSocketOpenDeferred.await()
        _isConnected = true
        HMSLogger.d(TAG, "open: WebSocket connected to endpoint=$uri ✅")
    }

    override suspend fun join(
        name: String,
        data: String,
        serverSideSubscribeDegradation: Boolean,
        offer: HMSSessionDescription
    ): HMSSessionDescription {
        val params = HMSParams.Join(name, data, offer, serverSubDegrade = serverSideSubscribeDegradation)
        // The reply is the server's answer SDP; until it arrives, trickle() keeps queueing
        // candidates.
        val res = call(HMSSignalMethod.JOIN, params, HMSSessionDescription::class.java)
        // Under the lock trickle() takes, since candidates come on the engine's thread: none added
        // meanwhile is cleared unsent. The flag is set before flushing so trickle() sends
        // directly instead of queueing again.
        synchronized(pendingTrickle) {
            isJoinCompleted = true
            pendingTrickle.forEach {
                trickle(it)
            }
            pendingTrickle.clear()
        }
        return res
    }

    override suspend fun offer(
        offer: HMSSessionDescription,
        tracks: List<HMSNotifications.Track>
    ): HMSSessionDescription {
        // Only tracks whose id occurs somewhere in the SDP text are sent, as a plain substring
        // search: with tracks "a1" and "b2" and only "a1" in the offer, the map holds just a1. A
        // repeated trackId keeps the last entry.
        val tracksMap = HashMap<String, HMSNotifications.Track>()
        for (track in tracks) {
            if (offer.description.contains(track.trackId)) {
                tracksMap[track.trackId] = track
            }
        }
        val req = HMSParams.SendOffer(offer, tracksMap)
        return call(HMSSignalMethod.OFFER, req, HMSSessionDescription::class.java)
    }

    /**
     * Uses notify, so no reply is awaited and a failed send is not reported.
     */
    override fun answer(answer: HMSSessionDescription) {
        notify(HMSSignalMethod.ANSWER, HMSParams.Answer(answer))
    }

    /**
     * Read and written only under pendingTrickle's monitor, and not reset to false in the shown
     * code, so after the first join every candidate is sent straight away.
     */
    private var isJoinCompleted: Boolean = false
    /**
     * join() calls this while already holding the same monitor; Kotlin's synchronized is
     * reentrant, so the flush does not deadlock and takes the send branch.
     */
    override fun trickle(trickle: HMSTrickle) {
        synchronized(pendingTrickle) {
            if (isJoinCompleted) {
                notify(HMSSignalMethod.TRICKLE, HMSParams.Trickle.from(trickle))
            } else {
                pendingTrickle.add(trickle)
            }
        }
    }

    /**
     * Waits for the server's acknowledgement and discards it; a server error or lost connection is
     * thrown to the caller.
     */
    override suspend fun sendMessage(params: HMSParams) {
        call(HMSSignalMethod.BROADCAST, params, JsonObject::class.java)
    }

    override fun trackUpdate(tracks: List<HMSNotifications.Track>) {
        // Unlike offer(), every given track is sent whatever the SDP holds; a repeated trackId
        // keeps the last entry.
        val tracksMap = HashMap<String, HMSNotifications.Track>()
        for (track in tracks) {
            tracksMap[track.trackId] = track
        }
        val params = HMSParams.TrackUpdate(tracksMap)
        notify(HMSSignalMethod.TRACK_UPDATE, params)
    }

    /**
     * Set only by leave() and cleared by onClosed or onFailure. While it is set, onFailure returns
     * early and reports nothing to the observer.
     */
    private var isLeaveInProgress = false
    override suspend fun leave() {
        // When not connected nothing is sent and the socket is not closed, so nothing is flagged:
        // a flag that no onClosed or onFailure clears would swallow the next open()'s failure.
        if (_isConnected) {
            isLeaveInProgress = true
            // The leave notification is queued before close(), and OkHttp transmits messages
            // already queued before its close frame.
            notify(HMSSignalMethod.LEAVE, HMSParams.Leave("1.0"))
            close()
        }
    }

    override suspend fun roleChangeRequest(forPeerId: String, force: Boolean, role: String) {
        call(HMSSignalMethod.ROLE_CHANGE_REQUEST, HMSParams.RoleChangeRequest(forPeerId = forPeerId, force = force, role = role), JsonObject::class.java)
    }

    override suspend fun roleChangeAccept(token: String, role: String) {
        call(HMSSignalMethod.ROLE_CHANGE, HMSParams.RoleChangeAccept(token = token, role = role), JsonObject::class.java)
    }

    override suspend fun removePeer(peerId: String, reason: String) {
        call(HMSSignalMethod.PEER_LEAVE_REQUEST, HMSParams.RemovePeerRequest(peerId = peerId, reason = reason), JsonObject::class.java)
    }

    /**
     * Returns true once the server acknowledges; a server error is thrown instead, so false is not
     * returned.
     */
    override suspend fun endRoom(reason: String, lock: Boolean): Boolean {
        call(method = HMSSignalMethod.END_ROOM, HMSParams.EndRoomRequest(lock = lock, reason = reason), JsonObject::class.java)
        return true
    }

    override suspend fun changeTrackState(hmsTrack: HMSTrack, peerId: String, mute: Boolean) {
        // Targets one track of one peer, named by its track id and its stream's id.
        call(
            method = HMSSignalMethod.TRACK_UPDATE_REQUEST,
            params = HMSParams.TrackUpdateRequest(
                forPeerId = peerId,
                trackId = hmsTrack.trackId,
                streamId = hmsTrack.stream.id,
                mute = mute
            ),
            c = JsonObject::class.java
        )
    }

    override suspend fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        requestedByPeerId: String
    ) {
        // forPeerId is null, so the request is scoped by roles, type and source rather than by a
        // single peer; null filters are sent as null.
        call(
            method = HMSSignalMethod.CHANGE_TRACK_MUTE_STATE_REQUEST,
            params = HMSParams.TrackUpdateAllRequest(
                forPeerId = null,
                roles = roles,
                type = type,
                source = source,
                mute = mute
            ),
            c = JsonObject::class.java
        )
    }

    /**
     * Only success matters here: the reply is parsed and dropped, and a server error is thrown to
     * the caller.
     */
    override suspend fun startRtmpOrRecording(config: HMSRecordingConfig) {
        call(
            method = HMSSignalMethod.RTMP_START,
            params = HMSParams.RtmpStart(
                meetingURL = config.meetingUrl,
                rtmpURLs = config.rtmpUrls,
                record = config.record,
                resolution = config.resolution
            ),
            c = JSONObject::class.java
        )
    }

    override suspend fun startHLSStreaming(config: HMSHLSConfig) {
        call(
            method = HMSSignalMethod.HLS_START,
            params = HMSParams.HLSStart(
                variants = config.meetingURLVariants,
                hlsRecordingConfig = config.hmsHlsRecordingConfig
            ),
            c = JSONObject::class.java
        )
    }

    override suspend fun stopHLSStreaming(config: HMSHLSConfig?) {
        // A null config sends null variants.
        call(
            method = HMSSignalMethod.HLS_STOP,
            params = HMSParams.HLSStop(
                 variants = config?.meetingURLVariants
            ),
            c = JSONObject::class.java
        )
    }

    override suspend fun stopRtmpAndRecording() {
        val result = call(
            method = HMSSignalMethod.RTMP_STOP,
            params = HMSParams.RtmpStop(),
            c = JSONObject::class.java
        )

        HMSLogger.d(TAG, "Result was $result")
    }

    override suspend fun changeName(name: String) {
        // Both metadata updates use PEER_UPDATE with the other field null, so each request carries
        // only a name or only metadata.
        call(
            method = HMSSignalMethod.PEER_UPDATE,
            params = HMSParams.PeerMetadataUpdate(name = name, metadata = null),
            c = JSONObject::class.java
        )
    }
    override suspend fun changeMetadata(metadata: String) {
        call(
            method = HMSSignalMethod.PEER_UPDATE,
            params = HMSParams.PeerMetadataUpdate(name = null, metadata = metadata),
            c = JSONObject::class.java
        )
    }

    override fun event(event: AnalyticsEvent) {
        notify(
            method = HMSSignalMethod.ANALYTICS,
            params = HMSParams.Event.from(event)
        )
    }

    override suspend fun close() {
        // Only a socket that open() connected is closed, with the normal-closure code 1000; the
        // outcome arrives later in onClosed or onFailure.
        if(socket != null && this.isConnected) {
            HMSLogger.d(TAG, "close: closing socket")
            socket?.close(1000, "Closing")
        } else {
            HMSLogger.w(TAG, "close: Socket not yet initialized, ignoring `close()` call")
        }
    }

    override suspend fun findPeer(options: PeerListIteratorOptions?): FindPeerResponse {
        // Without options, or without a limit, the page size is 10.
        val params = HMSParams.FindPeer(options?.byPeerIds, options?.byRoleName, options?.byGroupName, options?.limit ?: 10)
        return call(HMSSignalMethod.FIND_PEER, params, FindPeerResponse::class.java)
    }

    override suspend fun peerIterNext(iteratorId: String, limit: Int): FindPeerResponse {
        return call(HMSSignalMethod.PEER_ITER_NEXT, HMSParams.PeerIterNext(iteratorId, limit), FindPeerResponse::class.java)
    }

    override suspend fun searchByName(query: String, limit: Int, offset: Long): JsonObject {
        return call(HMSSignalMethod.SEARCH_BY_NAME, HMSParams.SearchByName(query, limit, offset), JsonObject::class.java)
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        // Wakes open(); complete() ignores an already completed deferred, so a repeated onOpen
        // changes nothing.
        webSocketOpenDeferred.complete(true)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        _isConnected = false

        // A waiting role-change deferred fails with the socket error, and a fresh one replaces it
        // in every case so the next connection starts with an active deferred.
        if (onRoleChangeDeferred.isActive) {
            onRoleChangeDeferred.completeExceptionally(t)
        }
        onRoleChangeDeferred = CompletableDeferred<Boolean>()

        if (isLeaveInProgress) {
            // socket can be closed anytime, don't call observer.onFailure here in case close is called due
            // to calling leave()
            isLeaveInProgress = false
            return
        }

        super.onFailure(webSocket, t, response)

        // Default error for a dropped connection; the next step replaces it when the server
        // refused the handshake.
        var error = ErrorFactory.WebSocketConnectionErrors.WebSocketConnectionLost(
            action = ErrorFactory.Action.NONE,
            description = t.message ?: "WebSocket Disconnected",
            cause = t
        )

        // If unauthorized token, convert into HTTPError
        if (response != null && (response.code == 401 || response.code == 403)) {
            // A 401 or 403 response means the token was refused, so it is reported as an HTTP
            // error with the INIT action, the endpoint URL and the response.
            error = ErrorFactory.InitAPIErrors.HTTPError(
                errorCode = response.code,
                action = ErrorFactory.Action.INIT,
                description = "Token Not Authorized",
                cause = t,
                textDetails = hashMapOf(
                    "endpoint" to (socket?.request()?.url.toString()),
                    "response_code" to response.code,
                    "response" to response.toString()
                )
            )
        }

        // Requests still waiting for a reply fail with the error, since none can come now.
        callbacks.values.forEach { it.deferred.completeExceptionally(error) }

        // Before onOpen the failure belongs to open(), which throws it; after a successful open it
        // is a lost connection reported to the observer.
        if(webSocketOpenDeferred.isCompleted) {
            observer.onFailure(error)
        } else {
            webSocketOpenDeferred.completeExceptionally(
                error
            )
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
        /*
           We have two broad types of messages
           Any notifications from the server will be notified to the [observer]
           The responses from the server will be delivered to onSuccess of the deferred object in [callbacks]
           Which should be stored in response to send request from client side
         */
        val response = GsonUtils.gson.fromJson(text, JsonObject::class.java)
        // An id is checked first, so a message carrying both an id and a method is treated as a
        // reply.
        if(response.has("id")) {
            val id = response.get("id").asString
            /*
                Remove the deferred object; one step, so a caller's own removal in between can't
                leave it missing
             */
            val cb = callbacks.remove(id)
            if(cb != null) {
                if(response.has("result")) {
                    // The result is turned back into JSON text, which call() parses into the
                    // caller's type.
                    cb.deferred.complete(response.get("result").toString())
                } else {
                    HMSLogger.e(TAG, "Server Side Error: [size=${text.length}] $text")
                    // The error's code and message become a ServerErrors whose action comes from
                    // the method that was called.
                    val error = response.getAsJsonObject("error")
                    val ex = ErrorFactory.WebsocketMethodErrors.ServerErrors(
                        errorCode = error.get("code").asInt,
                        action = cb.method.toErrorAction(),
                        description = error.get("message").asString
                    )

                    cb.deferred.completeExceptionally(
                        ex
                    )
                }
            } else {
                // most probably never hit but server can ignore message
                HMSCoroutineScope.launch(exceptionSurfacer("JsonRPCSignal")) {
                    observer.onNotification(response)
                }
            }
        } else if(response.has("method")) {
            // Important Handling before message parsing for this
            val methodStr = response.get("method").asString
            // Each deferred completes at most once; after the first policy change, only the
            // replacement that onFailure creates can complete again.
            if (methodStr == "on-policy-change" && !onRoleChangeDeferred.isCompleted) {
                onRoleChangeDeferred.complete(true)
            }

            val method = HMSSignalMethod.from(
                methodStr
            )

            if(method == HMSSignalMethod.SDK_NOTIFICATION) {
                // the server sends a non-compliant [sdk-notification] in its json rpc messages,
                // so it is sent directly to observer
                HMSCoroutineScope.launch(exceptionSurfacer("JsonRPCSignal")) {
                    observer.onNotification(response)
                }
                return
            }

            // Other methods must carry a params object, which goes with the method to
            // HMSParams.fromReceivedParams.
            val paramsJSON = response.get("params").asJsonObject
            val params = HMSParams.fromReceivedParams(method, paramsJSON)

            // do not handle unsupported messages
            if (params is HMSParams.Unsupported) {
                HMSLogger.w(TAG, "Ignoring unsupported notification: ${response.get("params")}")
                return
            }

            HMSLogger.v(TAG, "[method=$method] Received params=$params")

            // different methods can have different handling
            when(method) {
                // The casts below expect fromReceivedParams to return the subtype that matches
                // method; a different subtype throws ClassCastException inside the launched
                // coroutine, not on the socket thread.
                HMSSignalMethod.TRICKLE -> {
                    // call observer.onTrickle
                    HMSCoroutineScope.launch {
                        observer.onTrickle((params as HMSParams.Trickle).toTrickle())
                    }
                }

                HMSSignalMethod.OFFER -> {
                    // call observer.onOffer
                    HMSCoroutineScope.launch {
                        val offerDescription = (params as HMSParams.Offer).toSDP()
                        observer.onOffer(offerDescription)
                    }
                }

                HMSSignalMethod.SERVER_ERROR -> {
                    // reportServerError hands the OnError params to the observer as a server error.
                    HMSCoroutineScope.launch { reportServerError(params, method) }
                }

                else -> {
                    // Supported methods other than trickle, offer and server error are logged and
                    // dropped.
                    HMSLogger.w(TAG, "Received unknown $method message from server, [size=${text.length}] $text")
                }
            }
        } else {
            HMSLogger.w(TAG, "WebSocket message has no `method` or `id` field, message=$response")
        }
    }

    /**
     * A normal close clears the leave flag, so failures on a later connection reach the observer
     * again, and marks the signal disconnected.
     */
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        // probably onFailure was called otherwise close was without error
        isLeaveInProgress = false

        _isConnected = false
    }

    /**
     * Each method below is a single call whose parsed reply is the return value; a server error or
     * lost connection is thrown instead.
     */
    override suspend fun startTranscription(mode: TranscriptionsMode): TranscriptionStartResponse =
        call(HMSSignalMethod.TRANSCRIPTION_START, HMSParams.Transcription(mode), TranscriptionStartResponse::class.java)

    override suspend fun stopTranscription(mode: TranscriptionsMode): TranscriptionStopResponse =
        call(HMSSignalMethod.TRANSCRIPTION_STOP, HMSParams.Transcription(mode), TranscriptionStopResponse::class.java)

    override suspend fun setSessionMetadata(key: String, data: JsonElement?) =
        call(HMSSignalMethod.SET_METADATA, HMSParams.SetSessionMetadata(key, data), SetSessionMetadataResult::class.java)

    override suspend fun getSessionMetadata(key: String) =
        call(HMSSignalMethod.GET_METADATA, HMSParams.GetSessionMetadata(key), JsonElement::class.java)

    override suspend fun listenMetadataChange(keys: List<String>) =
        call(HMSSignalMethod.LISTEN_METADATA_CHANGE, HMSParams.ListenMetadataChange(keys), SetMetadataListenerResult::class.java)

    /**
     * The caller's options object is sent as the params.
     */
    override suspend fun createWhiteboard(options: HMSParams.Options) =
        call(HMSSignalMethod.WHITEBOARD_CREATE, options, HMSCreateWhiteBoardResponse::class.java)

    override suspend fun getWhiteboard(id: String) =
        call(HMSSignalMethod.WHITEBOARD_GET, HMSParams.GetWhiteboard(id), HMSGetWhiteBoardResponse::class.java)

    override suspend fun setPollInfo(params: HMSParams.SetPollParams) =
        call(HMSSignalMethod.POLL_INFO_SET, params, JsonElement::class.java)

    override suspend fun setPollQuestions(params: HMSParams.PollQuestionsSet) =
        call(HMSSignalMethod.POLL_QUESTIONS_SET, params, JsonElement::class.java)

    /**
     * Starting and stopping a poll discard the reply and only throw on error.
     */
    override suspend fun startPoll(pollId: String) {
        call(HMSSignalMethod.POLL_START, HMSParams.PollId(pollId), JsonObject::class.java)
    }

    override suspend fun stopPoll(pollId: String) {
        call(HMSSignalMethod.POLL_STOP, HMSParams.PollId(pollId), JsonObject::class.java)
    }

    override suspend fun setPollResponses(params: HMSParams.PollResponseSet) =
        call(HMSSignalMethod.POLL_RESPONSE_SET, params, PollAnswerResponse::class.java)

    override suspend fun getPollResponses(params: HMSParams.PollResponsesQuery) =
        call(HMSSignalMethod.POLL_RESPONSES, params, JsonElement::class.java)

    override suspend fun getPollResult(pollId: String) =
        call(HMSSignalMethod.POLL_RESULT, HMSParams.PollId(pollId), PollResultsResponse::class.java)

    override suspend fun getPollLeaderboard(params: HMSParams.PollLeaderboardQuery) =
        call(HMSSignalMethod.POLL_LEADERBOARD, params, JsonElement::class.java)

    override suspend fun getPollQuestions(pollId: String) =
        call(HMSSignalMethod.POLL_QUESTIONS_GET, HMSParams.PollId(pollId), PollQuestionGetResponse::class.java)

    override suspend fun getPollList(params: HMSParams.PollListQuery) =
        call(HMSSignalMethod.POLL_LIST, params, PollListResponse::class.java)
}
