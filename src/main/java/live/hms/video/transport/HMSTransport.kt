/*
 * Runs one peer's media session. It fetches an init config, opens the signalling socket,
 * negotiates a publish peer connection through the join call, builds and publishes local audio,
 * video and screen-share tracks, and passes subscribe-side notifications and tracks to the
 * observer. The lifecycle lives in `state`, and setting it to Failed starts a teardown. Connect,
 * join, socket-drop and ICE failures go to `retryScheduler` as suspend tasks that return whether
 * recovery worked. Publish and unpublish park a CompletableDeferred in `callbacks`, which
 * `performPublishRenegotiation` takes out and completes. The expected order is connect, then join,
 * then publish; leave or a teardown returns everything to Disconnected.
 */
package live.hms.video.transport

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Notification
import android.content.Context
import android.content.Intent
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import live.hms.video.connection.models.HMSConfiguration
import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.connection.models.HMSSessionDescription
import live.hms.video.connection.publish.HMSPublishConnection
import live.hms.video.connection.publish.IPublishConnectionObserver
import live.hms.video.connection.subscribe.HMSSubscribeConnection
import live.hms.video.connection.subscribe.ISubscribeConnectionObserver
import live.hms.video.connection.subscribe.RemoteTrackFactory
import live.hms.video.diagnostics.ITransportListener
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSAction
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.factories.MediaConstraintsFactory
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.streams.HMSLocalStream
import live.hms.video.media.streams.HMSStreamFactory
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.polls.network.HMSPollLeaderboardResponse
import live.hms.video.polls.network.PollCreateResponse
import live.hms.video.polls.network.PollGetResponsesReply
import live.hms.video.polls.network.SetQuestionsResponse
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.FindPeerResponse
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.PeerListIteratorOptions
import live.hms.video.sdk.models.PeerNameSearchResponse
import live.hms.video.sdk.models.PerformanceMeasurement
import live.hms.video.sdk.models.TranscriptionsMode
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.sessionstore.SessionMetadataResult
import live.hms.video.signal.ISignal
import live.hms.video.signal.init.InitConfig
import live.hms.video.signal.init.InitService
import live.hms.video.signal.jsonrpc.JSONRpcSignal
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.transport.models.ConnectParameters
import live.hms.video.transport.models.JoinParameters
import live.hms.video.transport.models.TransportCallbackTriple
import live.hms.video.transport.models.TransportFailureCategory
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HMSPermissionsChecker
import live.hms.video.utils.HMSUtils
import live.hms.video.utils.IdHelper
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport

/**
 * `context` is used only to initialise the analytics service and the peer connection factory, and
 * to build video capturers later. `trackFactory` is handed to every subscribe connection and is
 * closed on teardown.
 */
internal class HMSTransport(
    context: Context,
    internal val observer: ITransportObserver,
    analyticsEventLevel: HMSAnalyticsEventLevel,
    hmsTrackSettings: HMSTrackSettings,
    private val trackFactory: RemoteTrackFactory
) : ITransport {

    /**
     * Set by join and cleared by tearDownTransport.
     */
    private var joinParameters: JoinParameters? = null
    /**
     * Read by retrySignalDisconnectTask so it can reconnect with the same token, endpoint and peer
     * id. connect must have stored it before that task runs, because the task dereferences it with
     * `!!`.
     */
    private var connectParameters: ConnectParameters? = null
    /**
     * Optional timing sink. When it is null, every start or end call is skipped through `?.`.
     */
    private var performanceMeasurement: PerformanceMeasurement? = null

    /**
     * True only while tearDownTransport runs. onApiChannelMessage drops incoming data-channel
     * messages while it is set.
     */
    private var isTearDownInProgress: Boolean = false

    /**
     * Both connections are created anew on every internalJoin. Code that may run before a join
     * (the signal retry task and teardown) checks isInitialized first. The ICE retry tasks and the
     * stats getters do not check, so they must only be reached after a join.
     */
    internal lateinit var publishConnection: HMSPublishConnection
    internal lateinit var subscribeConnection: HMSSubscribeConnection

    /**
     * Only the first move into Failed launches tearDownTransport on HMSCoroutineScope; for
     * example, Connecting→Failed launches it, but Failed→Failed does not. The teardown runs later,
     * so the field reads Failed until the teardown sets it to Disconnected.
     */
    override var state: TransportState = TransportState.Disconnected
        private set(value) {
            HMSLogger.d(TAG, "Transport state change: $field -> $value")
            if (value == TransportState.Failed && field != TransportState.Failed) {
                HMSCoroutineScope.launch { tearDownTransport() }
            }
            field = value
        }

    /**
     * Shared with the retry scheduler, the peer connection factory and the camera capturer.
     * connect attaches the signal to it, and teardown detaches the signal.
     */
    override val analyticsEventsService: AnalyticsEventsService = AnalyticsEventsService(context, analyticsEventLevel)

    /**
     * Tracks that are currently published. The `contains` checks in the publish paths use it to
     * skip a track that is already published. Every renegotiation offer lists all of these tracks,
     * and teardown clears the list.
     */
    private val tracksToPublish = ArrayList<HMSTrack>()

    /**
     * The screen-share track that unpublishScreenshare removes. It is set by publishScreenshare
     * before the track is published.
     */
    private var screenShareTrack: HMSTrack? = null

    /**
     * Set after a successful connect. join checks whether it is initialised to decide whether it
     * must connect first.
     */
    private lateinit var initConfig: InitConfig

    /**
     * This native stream and its wrapper are shared by every regular audio and video track that
     * getLocalTrackByType builds. They are created lazily and dropped on teardown, so the next
     * call starts a fresh stream.
     */
    private var nativeStream: MediaStream? = null
    private var stream: HMSLocalStream? = null

    /**
     * Keyed by the fixed strings "publish-renegotiation-callback" and
     * "subscribe-renegotiation-callback". Each key holds one slot, so a new registration replaces
     * a pending deferred under the same key.
     */
    private val callbacks = hashMapOf<String, TransportCallbackTriple>()

    /**
     * Every state the scheduler reports is written through the `state` setter, so a reported
     * Failed also starts a teardown. The observer is notified afterwards.
     */
    internal val retryScheduler =
        RetryScheduler(analyticsEventsService, onStateChange = { state, error ->
            this.state = state
            observer.onStateChange(state, error)
        })

    /**
     * When publish ICE is not CONNECTED, this registers a deferred, sends an ICE-restart offer and
     * waits for the renegotiation result. It returns true when ICE is already connected or the
     * restart succeeded. A failed renegotiation completes the deferred exceptionally, so the await
     * throws instead of returning false. Unlike the subscribe task, it has no timeout.
     */
    private val retryPublishIceFailedTask = suspend {
        if (publishConnection.iceConnectionState != PeerConnection.IceConnectionState.CONNECTED) {
            val deferred = CompletableDeferred<Boolean>()
            callbacks["publish-renegotiation-callback"] = TransportCallbackTriple(deferred, HMSAction.RestartIce)
            val constraints = MediaConstraintsFactory.makeIceRestartPublishOfferConstraints()
            performPublishRenegotiation(constraints)
            deferred.await()
        }
        true
    }

    /**
     * Recovers a dropped signalling socket. When the socket is down, it closes the socket and
     * reopens it through internalConnect with the stored parameters; an HMSException there makes
     * the task return false without touching ICE. If the socket is back and a publish connection
     * exists that is not CLOSED, it also restarts publish ICE. An exception from that restart
     * propagates.
     */
    internal val retrySignalDisconnectTask = suspend {
        var signalReopen = true
        var republish = true

        if (!signal.isConnected) {
            try {
                signal.close()
                val token = connectParameters!!.token
                val endpoint = connectParameters!!.endpoint
                val peerId = connectParameters!!.peerId
                internalConnect(token, endpoint, peerId)
            } catch (ex: HMSException) {
                signalReopen = false
            }
        }
        // Before any join there is no publish connection, and a CLOSED one belongs to a session
        // that has already been torn down. Neither case needs an ICE restart.
        if (::publishConnection.isInitialized && publishConnection.iceConnectionState != PeerConnection.IceConnectionState.CLOSED && signalReopen) {
            republish = retryPublishIceFailedTask()
        }
        signalReopen && republish
    }

    /**
     * This task sends no offer itself. It waits up to 60 seconds for the subscribe connection to
     * report CONNECTED, which completes the deferred in subscribeConnectionObserver. On timeout it
     * removes the callback so a later CONNECTED cannot complete a stale deferred, and it returns
     * false.
     */
    private val retrySubscribeIceFailedTask = suspend {
        var status = true
        HMSLogger.v(TAG, "retrySubscribeIceFailedTask: Subscribe IceState=${subscribeConnection.iceConnectionState}")
        if (subscribeConnection.iceConnectionState != PeerConnection.IceConnectionState.CONNECTED) {
            val deferred = CompletableDeferred<Boolean>()
            callbacks["subscribe-renegotiation-callback"] = TransportCallbackTriple(deferred, HMSAction.RestartIce)
            try {
                withTimeout(60_000L) {
                    deferred.await()
                }
            } catch (e: TimeoutCancellationException) {
                callbacks.remove("subscribe-renegotiation-callback")
                status = false
            }
        }

        status
    }

    /**
     * Runs before any peer connection or local stream is built, since all later code reads
     * `HMSPeerConnectionFactory.factory`. Property initialisers below this block run after it, in
     * declaration order.
     */
    init {
        HMSPeerConnectionFactory.initialize(context, hmsTrackSettings, analyticsEventsService)
    }

    /**
     * The signal observer holds this transport, and the signal is built from that observer, so
     * both must be declared after the init block above.
     */
    private val signalObserver = SignalObserver(this)
    internal val signal : ISignal = JSONRpcSignal(signalObserver)

    /**
     * Takes the publish callback out of `callbacks`, so it is completed at most once. It then
     * creates an offer, applies it locally, sends it with the full list of published tracks, and
     * applies the server's answer. If no callback was registered, the renegotiation still runs and
     * failures are only logged. On success or failure, the parked deferred is resumed with true or
     * with the error.
     */
    private suspend fun performPublishRenegotiation(constraints: MediaConstraints) {
        HMSLogger.d(TAG, "[role=PUBLISH] onRenegotiationNeeded START ⏰")
        val callback = callbacks.remove("publish-renegotiation-callback")
        if (callback == null) {
            HMSLogger.e(TAG, "[role=PUBLISH] onRenegotiationNeeded called without any callback")
        }

        try {
            HMSLogger.d(TAG, "[role=PUBLISH] onRenegotiationNeeded: initiating renegotiation")
            val offer = publishConnection.createOffer(constraints)
            publishConnection.setLocalDescription(offer)

            // Every published track is sent, not only the new one. For example, after publishing
            // audio and then video, the second offer lists both tracks.
            val tracksToSend = arrayListOf<HMSNotifications.Track>()
            tracksToPublish.forEach {
                tracksToSend += HMSNotifications.Track.from(it)
            }
            val answer =
                publishConnection.signal.offer(HMSSessionDescription.from(offer), tracksToSend)
            publishConnection.setRemoteDescription(answer.native())
            HMSLogger.d(TAG, "[role=PUBLISH] onRenegotiationNeeded DONE ✅")

            callback?.let { it.deferred?.complete(true) }
        } catch (ex: Exception) {
            HMSLogger.e(TAG, "[role=PUBLISH] onRenegotiationNeeded FAILED ❌", ex)
            // Non-HMS failures are wrapped in a generic PUBLISH error, using the exception message
            // or a fixed fallback text. This lets waiters always receive an HMSException.
            val error: HMSException =
                if (ex is HMSException) ex else ErrorFactory.GenericErrors.Unknown(
                    ErrorFactory.Action.PUBLISH,
                    ex.message
                        ?: "Renegotiation of local offer with server failed",
                    ex
                )

            callback?.let { it.deferred?.completeExceptionally(error) }
        }

    }

    /**
     * Renegotiation requests from the publish connection use normal offer constraints. ICE
     * restarts use the separate constraints in retryPublishIceFailedTask.
     */
    private val publishConnectionObserver = object : IPublishConnectionObserver {
        override suspend fun onRenegotiationNeeded() {
            val constraints = MediaConstraintsFactory.makePublishOfferConstraints()
            performPublishRenegotiation(constraints)
        }

        // FAILED hands recovery to the retry scheduler. CONNECTED is reported to diagnostics with
        // `true` for the publish side, and every other state is ignored.
        override suspend fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            HMSLogger.d(TAG, "[role=PUBLISH] onIceConnectionChange state :: $newState")
            when (newState) {
                PeerConnection.IceConnectionState.FAILED -> {
                    handleIceConnectionFailed(HMSConnectionRole.PUBLISH)
                }
                PeerConnection.IceConnectionState.CONNECTED -> diagnosticListener?.onICEConnected(true)
                else -> {
                }
            }
        }
    }

    private val subscribeConnectionObserver = object : ISubscribeConnectionObserver {
        // Messages that arrive during teardown, or while Disconnected or Failed, are dropped. Any
        // other message is parsed as a JSON object and passed to the observer.
        override suspend fun onApiChannelMessage(message: String) {
            if (isTearDownInProgress || state == TransportState.Disconnected || state == TransportState.Failed) {
                HMSLogger.w(TAG, "Ignoring $message as leave in progress")
                return
            } else {
                val jsonObject = GsonUtils.gson.fromJson(message, JsonObject::class.java)
                observer.onNotification(jsonObject)
            }
        }

        // The diagnostic listener hears of the track before the observer does.
        override suspend fun onTrackAdd(track: HMSTrack) {
            HMSLogger.i(TAG, "ISubscribeConnectionObserver: onTrackAdd trackId=${track.trackId}")
            diagnosticListener?.onRTCTrackAdded(track)
            observer.onTrackAdd(track)
        }

        override suspend fun onTrackRemove(track: HMSTrack) {
            HMSLogger.i(TAG, "ISubscribeConnectionObserver: onTrackRemove trackId=${track.trackId}")
            observer.onTrackRemove(track)
        }

        override suspend fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            HMSLogger.d(TAG, "[role=SUBSCRIBE] onIceConnectionChange state :: $newState")
            when (newState) {
                PeerConnection.IceConnectionState.FAILED -> {
                    handleIceConnectionFailed(HMSConnectionRole.SUBSCRIBE)
                }
                PeerConnection.IceConnectionState.CONNECTED -> {
                    diagnosticListener?.onICEConnected(false)
                    // Removing the callback and completing it with true releases
                    // retrySubscribeIceFailedTask. The removal stops a later CONNECTED from
                    // completing the same deferred again.
                    callbacks.remove("subscribe-renegotiation-callback")?.let {
                        it.deferred?.complete(true)
                    }
                }
                else -> {

                }
            }
        }

    }

    /**
     * Creates both peer connections from scratch, then performs the single publish offer/answer
     * exchange through `signal.join`. Candidates held in `publishConnection.candidates` are
     * applied only after the remote answer is set. An HMSException records a join analytics event
     * with the request and failure times, flushes it, and is rethrown; other exceptions propagate
     * without that event.
     */
    internal suspend fun internalJoin(
        name: String,
        metadata: String,
        config: HMSConfiguration,
        serverSideSubscribeDegradation: Boolean,
        constraints: MediaConstraints
    ) {
        HMSLogger.i(TAG, "Joining with name=$name & config=$config")
        val joinRequestedAt = Date()
        publishConnection = HMSPublishConnection(signal, config, publishConnectionObserver)
        subscribeConnection =
            HMSSubscribeConnection(signal, config, subscribeConnectionObserver, trackFactory)

        try {
            HMSLogger.d(TAG, "join: Starting offer negotiation with server")
            val offer = publishConnection.createOffer(constraints)
            publishConnection.setLocalDescription(offer)

            val answer = publishConnection.signal.join(
                name,
                metadata,
                serverSideSubscribeDegradation,
                HMSSessionDescription.from(offer)
            )
            publishConnection.setRemoteDescription(answer.native())
            publishConnection.candidates.forEach {
                publishConnection.addIceCandidate(it)
            }

            HMSLogger.d(TAG, "join: Offer negotiation with server successful")

            HMSLogger.i(TAG, "Join successful [name=$name]")
        } catch (e: HMSException) {
            analyticsEventsService.queue(
                AnalyticsEventFactory.join(
                    joinRequestedAt,
                    Date(),
                    e
                )
            ).flush()
            throw e
        }
    }

    /**
     * A track already in `tracksToPublish` is ignored. Otherwise it is recorded as the
     * screen-share track before the same publish path as regular tracks runs.
     */
    override suspend fun publishScreenshare(track: HMSTrack) {
        HMSLogger.d(TAG, "publish: screenshare track=$track STARTING")
        if (!tracksToPublish.contains(track)) {
            screenShareTrack = track
            tracksToPublish.add(track)
            publish(track)
        }
    }

    /**
     * The deferred is registered before the transceiver is added, so a renegotiation started by
     * that addition finds it. The track gets its signal, transceiver and local-update handler only
     * after the await succeeds. If renegotiation fails, the await throws and the track stays
     * unwired.
     */
    private suspend fun publish(track: HMSTrack) {
        HMSLogger.d(TAG, "publish: track=$track STARTING")
        val deferred = CompletableDeferred<Boolean>()
        callbacks["publish-renegotiation-callback"] = TransportCallbackTriple(deferred, HMSAction.Publish)
        val stream = when (track.type) {
            HMSTrackType.AUDIO -> (track as HMSLocalAudioTrack).stream
            HMSTrackType.VIDEO -> (track as HMSLocalVideoTrack).stream
        }
        val transceiver = stream.addTransceiver(publishConnection, track)
        // There is no timeout on this wait.
        deferred.await()

        when (track.type) {
            HMSTrackType.AUDIO -> {
                (track as HMSLocalAudioTrack).let {
                    it.signal = signal
                    it.transceiver = transceiver
                    it.sendLocalUpdate = AudioLocalUpdateHandler(observer)
                }
            }
            HMSTrackType.VIDEO -> {
                (track as HMSLocalVideoTrack).let {
                    it.signal = signal
                    it.transceiver = transceiver
                    it.sendLocalUpdate = VideoLocalUpdateHandler(observer)
                }
            }
        }
        HMSLogger.d(TAG, "publish: trackId=${track.trackId} DONE")
    }


    /**
     * The track is detached first (signal, transceiver and update handler cleared, and video
     * capture stopped). Only then is its sender removed, and the method waits on the renegotiation
     * that the removal leads to.
     */
    private suspend fun unpublish(track: HMSTrack) {
        HMSLogger.d(TAG, "unpublish: track=$track STARTING")

        val deferred = CompletableDeferred<Boolean>()
        callbacks["publish-renegotiation-callback"] = TransportCallbackTriple(deferred, HMSAction.Unpublish)

        val stream = when (track.type) {
            HMSTrackType.AUDIO -> (track as HMSLocalAudioTrack).stream
            HMSTrackType.VIDEO -> (track as HMSLocalVideoTrack).stream
        }

        when (track.type) {
            HMSTrackType.AUDIO -> {
                (track as HMSLocalAudioTrack).let {
                    it.signal = null
                    it.transceiver = null
                    it.sendLocalUpdate = null
                }
            }
            HMSTrackType.VIDEO -> {
                (track as HMSLocalVideoTrack).let {
                    it.signal = null
                    it.transceiver = null
                    it.stopCapturing()
                    it.sendLocalUpdate = null
                }
            }
        }
        stream.removeSender(publishConnection, track)
        deferred.await()
        HMSLogger.d(TAG, "unpublish: trackId=${track.trackId} DONE")
    }

    /**
     * Maps the failing role to its failure category, an ICE error for the matching action, and the
     * retry task for that side.
     */
    private suspend fun handleIceConnectionFailed(role: HMSConnectionRole) {
        when (role) {
            HMSConnectionRole.PUBLISH -> {
                retryScheduler.schedule(
                    TransportFailureCategory.PublishIceConnectionFailed,
                    ErrorFactory.WebrtcErrors.ICEFailure(ErrorFactory.Action.PUBLISH),
                    true,
                    retryPublishIceFailedTask
                )
            }
            HMSConnectionRole.SUBSCRIBE -> {
                retryScheduler.schedule(
                    TransportFailureCategory.SubscribeIceConnectionFailed,
                    ErrorFactory.WebrtcErrors.ICEFailure(ErrorFactory.Action.SUBSCRIBE),
                    true,
                    retrySubscribeIceFailedTask
                )
            }
        }
    }

    /**
     * Fetches the init config, then opens the socket at the fetched endpoint with peer, token and
     * user agent as query parameters. Each timing is ended on failure as well as on success. On
     * success it attaches the signal to analytics, flushes queued events, and sets Connected. It
     * does not store the config; callers do that.
     */
    internal suspend fun internalConnect(
        token: String,
        endpoint: String,
        peerId: String
    ): InitConfig {
        try {
            HMSLogger.d(TAG, "connect: started ⏰")
            performanceMeasurement?.start(EVENT_TYPE.INIT_CALL)
            val fetchedInitConfig = try {
                InitService.fetchInitConfig(token, endpoint = endpoint)
            } catch (e: Exception) {
                performanceMeasurement?.end(EVENT_TYPE.INIT_CALL)
                throw e
            }

            performanceMeasurement?.end(EVENT_TYPE.INIT_CALL)
            diagnosticListener?.onInitFetched()

            val userAgent = HMSUtils.getUserAgent()

            performanceMeasurement?.start(EVENT_TYPE.WEB_SOCKET_CONNECT_TIME)
            try {
                signal.open("${fetchedInitConfig.endpoint}?peer=$peerId&token=$token&user_agent=$userAgent")
            } catch (e: Exception) {
                performanceMeasurement?.end(EVENT_TYPE.WEB_SOCKET_CONNECT_TIME)
                throw e
            }
            performanceMeasurement?.end(EVENT_TYPE.WEB_SOCKET_CONNECT_TIME)
            diagnosticListener?.onWebSocketConnected(fetchedInitConfig.endpoint)

            // POLICY_CHANGE timing is only started here; nothing in this method ends it.
            performanceMeasurement?.start(EVENT_TYPE.POLICY_CHANGE)

            analyticsEventsService.addTransport(signal)
            analyticsEventsService.flush()

            HMSLogger.d(TAG, "connect: successful ✅")
            state = TransportState.Connected
            observer.onStateChange(state, null)
            return fetchedInitConfig
        } catch (e: HMSException) {
            HMSLogger.d(TAG, "internalConnect:: failed ❌ [error=$e]")
            throw e
        }
    }

    override val isSocketConnectionOpen: Boolean
        get() = signal.isConnected

    /**
     * Stores the connect parameters for later socket retries, then tries once directly. A
     * retryable HMSException is handed to the scheduler with a ConnectRetryTask that writes its
     * result into `ref`. For example, code 503 is retried, while 401 is rethrown at once. If the
     * retries fail, scheduleRetry rethrows.
     */
    override suspend fun connect(
        token: String,
        endpoint: String,
        peerId: String,
        source: RetrySchedulerState,
        performanceMeasurement: PerformanceMeasurement?
    ): InitConfig {
        this.performanceMeasurement = performanceMeasurement
        try {
            val connectResponse: InitConfig
            connectParameters = ConnectParameters(token, peerId, endpoint)
            retryScheduler.state = source
            connectResponse = internalConnect(token, endpoint, peerId)
            initConfig = connectResponse
            return connectResponse
        } catch (ex: HMSException) {
            val ref = Ref.ObjectRef<InitConfig>()
            val category = TransportFailureCategory.ConnectFailed
            val task =
                ConnectRetryTask(ref, this, token, endpoint, peerId)
            if (shouldRetry(ex)) {
                scheduleRetry(ex, category, task)
            } else {
                throw ex
            }
            // The retry task fills `ref.element` when it succeeds. If the scheduler returned
            // without that happening, the `!!` throws.
            initConfig = ref.element!!
            return initConfig
        }
    }

    // Retries on codes 2003 and 1003, on 5xx codes and on 429
    private fun shouldRetry(ex: HMSException): Boolean {
        // Matches on the decimal text of the code. For example, 503 gives "503", which starts with
        // "5", so it is retried; 4000 is not retried; 42901 starts with "429", so it is retried.
        return (ex.code in arrayOf(2003, 1003) || ex.code.toString()
            .startsWith("5") || ex.code.toString().startsWith(
            "429"
        ))
    }

    /**
     * A join retry is capped at 500 ms of total retry time, and every other category at 60
     * seconds. An HMSException from the scheduler is logged with its category and rethrown.
     */
    private suspend fun scheduleRetry(
        ex: HMSException,
        category: TransportFailureCategory,
        task: suspend () -> Boolean
    ) {
        try {
            val maxRetryTime = if (category == TransportFailureCategory.JoinAPIFailed) {
                500L
            } else 60_000L
            retryScheduler.schedule(category, ex, false, task, maxRetryTime)
        } catch (ex: HMSException) {
            HMSLogger.e(TAG, "Failed while retrying $category :: ${ex.description}")
            throw ex
        }
    }

    /**
     * Reorders the arguments into the service's (token, sessionId, peerId) order.
     */
    override fun updateAnalyticsParams(token: String?, peerId: String?, sessionId: String?) {
        analyticsEventsService.updateAnalyticsParams(token, sessionId, peerId)
    }

    /**
     * Resets Failed to Disconnected, marks the scheduler JOINED, and refuses any state other than
     * Disconnected, Reconnecting or Connected. For example, joining twice in a row hits Joined and
     * throws AlreadyJoined. It connects if needed, then negotiates; retryable join errors get one
     * scheduled retry series. Success ends in Joined.
     */
    override suspend fun join(
        authToken: String,
        peerId: String,
        peerName: String,
        metadata: String,
        serverSideSubscribeDegradation: Boolean,
        endpoint: String
    ) {
        // Leaving Failed does not start a teardown, because the setter only reacts when Failed is
        // entered.
        if (state == TransportState.Failed) {
            state = TransportState.Disconnected
        }
        retryScheduler.state = RetrySchedulerState.JOINED
        if (!arrayOf(
                TransportState.Disconnected,
                TransportState.Reconnecting,
                TransportState.Connected
            ).contains(state)
        ) {
            throw ErrorFactory.WebsocketMethodErrors.AlreadyJoined(
                ErrorFactory.Action.JOIN,
                "Cannot join a meeting in $state"
            )
        }

        if (state == TransportState.Disconnected) {
            state = TransportState.Connecting
            observer.onStateChange(state, null)
        }

        joinParameters = JoinParameters(authToken, peerId, peerName, metadata, endpoint, serverSideSubscribeDegradation)

        HMSLogger.d(TAG, "join: started ⏰")

        // Connect first if the socket is closed or there is no init config yet
        if (!signal.isConnected || !this::initConfig.isInitialized) {
            try {
                // Passes a null measurement, which connect stores, so no timing is recorded on
                // this path.
                initConfig = connect(authToken, endpoint, peerId, performanceMeasurement = null)
            } catch (error: HMSException) {
                HMSLogger.e(TAG, "join: failed ❌", error)
                analyticsEventsService.queue(AnalyticsEventFactory.connect(error, RetrySchedulerState.JOINED)).flush()
                // Setting Failed also launches a teardown in the background through the state
                // setter.
                state = TransportState.Failed
                throw error
            }
        }
        // Set up the peer connections and join
        val constraints = MediaConstraintsFactory.makePublishOfferConstraints()
        val hmsConfig = HMSConfiguration.from(initConfig)

        try {
            internalJoin(peerName, metadata, hmsConfig, serverSideSubscribeDegradation, constraints)
        } catch (e: HMSException) {
            HMSLogger.e(TAG, "join: failed ❌", e)
            if (shouldRetry(e)) {
                val joinTask =
                    JoinRetryTask(
                        this,
                        peerName,
                        metadata,
                        hmsConfig,
                        serverSideSubscribeDegradation,
                        constraints
                    )

                try {
                    scheduleRetry(e, TransportFailureCategory.JoinAPIFailed, joinTask)
                } catch (ex: HMSException) {
                    // If the retries also fail, the original join error is thrown, not the
                    // scheduler's error.
                    changeStateAndThrowError(e)
                }
            } else {
                changeStateAndThrowError(e)
            }
        }
        // Also reached after a retry series that succeeded.
        HMSLogger.d(TAG, "join: successful ✅")
        state = TransportState.Joined
        observer.onStateChange(state, null)
    }


    /**
     * Never returns normally. Setting Failed starts a teardown before the error is thrown.
     */
    private fun changeStateAndThrowError(error: HMSException) {
        state = TransportState.Failed
        throw error
    }

    /**
     * Does nothing when already Disconnected. It stops unmuted local video capture, clears
     * parameters and published tracks, detaches analytics, and then closes the publish connection,
     * subscribe connection, track factory and socket in that order. An exception from any close is
     * logged and skips the closes after it. The finally block always sets Disconnected, notifies
     * the observer, and drops the shared local stream.
     */
    private suspend fun tearDownTransport() {
        if (state == TransportState.Disconnected) {
            return
        }
        HMSLogger.d(TAG, "tearDownTransport: START ⏰")
        isTearDownInProgress = true
        retryScheduler.reset()

        // Only unmuted video tracks have their capture stopped here.
        tracksToPublish.forEach {
            if (it is HMSLocalVideoTrack && !it.isMute) {
                it.stopCapturing()
            }
        }
        joinParameters = null
        connectParameters = null
        analyticsEventsService.removeTransport(signal)
        tracksToPublish.clear()
        try {
            if (::publishConnection.isInitialized) {
                publishConnection.close()
            }
            if (::subscribeConnection.isInitialized) {
                subscribeConnection.close()
            }
            trackFactory.close()
            signal.close()
        } catch (ex: Exception) {
            HMSLogger.e(TAG, "tearDownTransport: FAILED ❌", ex)
        } finally {
            state = TransportState.Disconnected
            observer.onStateChange(state, null)
            HMSLogger.d(TAG, "tearDownTransport: DONE ✅")
            isTearDownInProgress = false
            stream = null
            nativeStream = null
        }
    }

    /**
     * Sends leave over the signal, then tears down. If signal.leave throws, the exception
     * propagates and tearDownTransport is not reached.
     */
    override suspend fun leave() {
        if (state != TransportState.Disconnected) {
            signal.leave()
        } else {
            HMSLogger.e(TAG, "Ignoring leave() call, transport is already in disconnected state")
            return
        }
        tearDownTransport()
    }

    /**
     * Reorders the arguments into the signal's (peerId, force, roleName) order.
     */
    override suspend fun roleChangeRequest(forPeerId: String, toRoleName: String, force: Boolean) {
        signal.roleChangeRequest(forPeerId, force, toRoleName)
    }

    override suspend fun roleChangeAccept(token: String, toRoleName: String) {
        signal.roleChangeAccept(token, toRoleName)
    }

    /**
     * Creates the shared local stream on first use, then builds a native track of the requested
     * type, adds it to that stream and wraps it with source "regular". The permission check runs
     * before any native track is created. It returns null when the settings for that type are
     * null; only the video case logs this.
     */
    override suspend fun getLocalTrackByType(
        context: Context,
        hmsTrackSettings: HMSTrackSettings,
        hmsTrackType: HMSTrackType
    ): HMSTrack? {
        val permissionsChecker = HMSPermissionsChecker()

        if (nativeStream == null || stream == null) {
            val streamId = IdHelper.makeStreamId()
            nativeStream = HMSPeerConnectionFactory.factory.createLocalMediaStream(streamId)
            stream = HMSLocalStream(nativeStream!!)
        }

        when (hmsTrackType) {
            HMSTrackType.AUDIO -> {
                if (hmsTrackSettings.audioSettings != null) {
                    permissionsChecker.checkPermissionAndThrowError(context, RECORD_AUDIO)
                    val audioTrack = HMSStreamFactory.makeLocalAudioTrack(
                        hmsTrackSettings.audioSettings
                    )
                    nativeStream!!.addTrack(audioTrack)

                    return HMSLocalAudioTrack(
                        stream = stream!!,
                        track = audioTrack,
                        settings = hmsTrackSettings.audioSettings,
                        source = "regular"
                    )
                }
            }
            HMSTrackType.VIDEO -> {
                if (hmsTrackSettings.videoSettings != null) {
                    permissionsChecker.checkPermissionAndThrowError(context, CAMERA)
                    val videoTrack = HMSStreamFactory.makeLocalVideoTrack()
                    nativeStream!!.addTrack(videoTrack)

                    return HMSLocalVideoTrack(
                        stream = stream!!,
                        track = videoTrack,
                        settings = hmsTrackSettings.videoSettings,
                        source = "regular",
                        capturer = HMSStreamFactory.makeLocalVideoCapturer(context, hmsTrackSettings.videoSettings, analyticsEventsService)
                    )
                } else {
                    HMSLogger.e(TAG, "getLocalTrackByType :: Video Settings of HMSTrackSettings is null")
                }
            }
        }

        return null
    }

    /**
     * Unlike regular tracks, the screen-share track gets its own new stream rather than the shared
     * one. Its capturer reports a stop through ScreenShareStopListener to the observer. It returns
     * null, after logging, when there are no video settings.
     */
    override suspend fun getScreenShareTrack(
        context: Context,
        hmsTrackSettings: HMSTrackSettings,
        mediaProjectionPermissionResultData: Intent?,
        screenShareNotification: Notification?
    ): HMSTrack? {
        hmsTrackSettings.videoSettings?.let { settings ->
            val videoTrack = HMSStreamFactory.makeLocalVideoTrack(true)
            return HMSLocalVideoTrack(
                stream = HMSLocalStream(
                    HMSPeerConnectionFactory.factory.createLocalMediaStream(
                        IdHelper.makeStreamId()
                    )
                ),
                track = videoTrack,
                settings = settings,
                source = "screen",
                capturer = HMSStreamFactory.makeScreenShareCapturer(
                    context,
                    mediaProjectionPermissionResultData,
                    settings,
                    screenShareNotification,
                    ScreenShareStopListener(observer)
                )
            )
        } ?: run {
            HMSLogger.e(TAG, "getScreenShareTrack :: Video Settings of HMSTrackSettings is null")
        }

        return null
    }


    /**
     * Publishes the tracks one at a time, in order, skipping any already in `tracksToPublish`, and
     * returns only the newly published ones. For example, [a, b] with a already live returns [b].
     * On an HMSException it records publishFail and rethrows; earlier tracks stay published, and
     * the failing track stays in the list because it was added before its publish.
     */
    override suspend fun publish(
        tracks: Array<out HMSTrack>
    ): List<HMSTrack> {
        HMSLogger.v(TAG, "publish :: $tracks")
        var tracksPublished : MutableList<HMSTrack>
        try {
            tracksPublished = ArrayList<HMSTrack>()
            diagnosticListener?.onMediaCaptured()
            tracks.forEach { track ->
                if (!tracksToPublish.contains(track)) {
                    tracksToPublish.add(track)
                    publish(track)
                    tracksPublished.add(track)
                }
            }
        } catch (ex: HMSException) {
            analyticsEventsService.queue(AnalyticsEventFactory.publishFail(ex)).flush()
            throw ex
        }

        diagnosticListener?.onMediaPublished()
        return tracksPublished
    }

    /**
     * Each track is removed from the list and unpublished in turn, even if it was never published.
     * A failure stops the loop, leaving the later tracks untouched.
     */
    override suspend fun unpublish(tracks: Array<out HMSTrack>) {
        tracks.forEach { track ->
            tracksToPublish.remove(track)
            unpublish(track)
        }
    }

    /**
     * Logs and returns when there is no screen-share track. Otherwise it unpublishes the track and
     * forgets it.
     */
    override suspend fun unpublishScreenshare() {
        if (screenShareTrack == null) {
            HMSLogger.e(TAG, "No screenshare track present to unpublish")
            return
        }

        tracksToPublish.remove(screenShareTrack)
        unpublish(screenShareTrack!!)

        screenShareTrack = null
    }

    override suspend fun sendMessage(params: HMSParams) {
        signal.sendMessage(params)
    }

    /**
     * Fetches subscribe stats and discards the result.
     */
    suspend fun getSubscribeConnectionStats() {
        subscribeConnection.getStats()
    }

    override suspend fun getPublishPacketStats(): RTCStatsReport? {
        return publishConnection.getStats()
    }

    override suspend fun getSubscribePacketStats(): RTCStatsReport? {
        return subscribeConnection.getStats()
    }

    override suspend fun removePeerRequest(peerId: String, reason: String) {
        signal.removePeer(peerId, reason)
    }

    override suspend fun endRoom(reason: String, lock: Boolean): Boolean {
        return signal.endRoom(reason, lock)
    }

    override suspend fun changeTrackState(hmsTrack: HMSTrack, peerId: String, mute: Boolean) {
        signal.changeTrackState(hmsTrack, peerId, mute)
    }

    override suspend fun changeTrackState(
        mute: Boolean,
        type: HMSTrackType?,
        source: String?,
        roles: List<String>?,
        requestedBy: String
    ) {
        signal.changeTrackState(mute, type, source, roles, requestedBy)
    }

    override suspend fun startRtmpOrRecording(config: HMSRecordingConfig) {
        signal.startRtmpOrRecording(config)
    }

    override suspend fun startHLSStreaming(config: HMSHLSConfig) {
        signal.startHLSStreaming(config)
    }

    override suspend fun stopHLSStreaming(config: HMSHLSConfig?) {
        signal.stopHLSStreaming(config)
    }

    override suspend fun stopRtmpAndRecording() {
        signal.stopRtmpAndRecording()
    }

    override suspend fun changeName(name: String) {
        signal.changeName(name)
    }

    override suspend fun changeMetadata(metadata: String) {
        signal.changeMetadata(metadata)
    }

    override suspend fun findPeer(options: PeerListIteratorOptions?): FindPeerResponse {
        return signal.findPeer(options)
    }

    override suspend fun peerIterNext(iteratorId: String, limit: Int): FindPeerResponse {
        return signal.peerIterNext(iteratorId, limit)
    }

    /**
     * The signal returns raw JSON, which is parsed into a PeerNameSearchResponse with Gson.
     */
    override suspend fun searchByName(query: String, limit: Int, offset: Long): PeerNameSearchResponse {
        return GsonUtils.gson.fromJson(signal.searchByName(query, limit, offset), PeerNameSearchResponse::class.java)
    }

    override suspend fun startTranscription(mode: TranscriptionsMode) = signal.startTranscription(mode)

    override suspend fun stopTranscription(mode: TranscriptionsMode) = signal.stopTranscription(mode)

    /**
     * Optional. Every use goes through `?.`, so leaving it null turns diagnostic callbacks off.
     */
    override var diagnosticListener: ITransportListener? = null

    override suspend fun setSessionMetadata(key: String, data: JsonElement?) = signal.setSessionMetadata(key, data)

    /**
     * Raw JSON from the signal is parsed into SessionMetadataResult.
     */
    override suspend fun getSessionMetadata(key: String) =
        GsonUtils.gson.fromJson(signal.getSessionMetadata(key), SessionMetadataResult::class.java)

    override suspend fun listenMetadataChange(keys: List<String>) = signal.listenMetadataChange(keys)

    override suspend fun createWhiteboard(options: HMSParams.Options) = signal.createWhiteboard(options)

    override suspend fun getWhiteboard(id: String) = signal.getWhiteboard(id)

    /**
     * The poll calls below either return the signal's result as it is or parse its JSON with Gson
     * into the named response type.
     */
    override suspend fun setPollInfo(params: HMSParams.SetPollParams) =
        GsonUtils.gson.fromJson(signal.setPollInfo(params), PollCreateResponse::class.java)

    override suspend fun setPollQuestions(params: HMSParams.PollQuestionsSet) =
        GsonUtils.gson.fromJson(signal.setPollQuestions(params), SetQuestionsResponse::class.java)

    override suspend fun startPoll(pollId: String) = signal.startPoll(pollId)

    override suspend fun stopPoll(pollId: String) = signal.stopPoll(pollId)

    override suspend fun setPollResponses(params: HMSParams.PollResponseSet) = signal.setPollResponses(params)

    override suspend fun getPollResponses(params: HMSParams.PollResponsesQuery) =
        GsonUtils.gson.fromJson(signal.getPollResponses(params), PollGetResponsesReply::class.java)

    override suspend fun getPollResult(pollId: String) = signal.getPollResult(pollId)

    override suspend fun getPollLeaderboard(params: HMSParams.PollLeaderboardQuery) =
        GsonUtils.gson.fromJson(signal.getPollLeaderboard(params), HMSPollLeaderboardResponse::class.java)

    override suspend fun getPollQuestions(pollId: String) = signal.getPollQuestions(pollId)

    override suspend fun getPollList(params: HMSParams.PollListQuery) = signal.getPollList(params)

    companion object {
        private const val TAG = "HMSTransport"
    }

}
