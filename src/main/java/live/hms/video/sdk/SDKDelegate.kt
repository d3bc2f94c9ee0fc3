package live.hms.video.sdk

import android.app.Notification
import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.audio.HMSAudioManager
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.StatsBundleCollector
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.stats.HMSStatsObserver
import live.hms.video.connection.stats.quality.HMSNetworkObserver
import live.hms.video.connection.subscribe.RemoteTrackFactory
import live.hms.video.diagnostics.ITransportListener
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEvent
import live.hms.video.events.IDegradationAnalytics
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.factories.noisecancellation.AvailabilityStatus
import live.hms.video.factories.noisecancellation.NoiseCancellationFactoryImpl
import live.hms.video.factories.noisecancellation.NoiseCancellationStatusChecker
import live.hms.video.interactivity.HmsInteractivityCenter
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.media.streams.HMSStreamFactory
import live.hms.video.media.tracks.HMSLocalAudioTrack
import live.hms.video.media.tracks.HMSLocalTrack
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSTrackSource
import live.hms.video.media.tracks.HMSTrackType
import live.hms.video.plugin.video.HMSVideoPlugin
import live.hms.video.polls.models.question.HMSPollQuestion
import live.hms.video.polls.network.HmsPollResultsManager
import live.hms.video.polls.network.HmsPollsStartManager
import live.hms.video.polls.network.QuestionContainer
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.listeners.PeerListResultListener
import live.hms.video.sdk.managers.ActiveSpeakerManager
import live.hms.video.sdk.managers.BroadcastManager
import live.hms.video.sdk.managers.HLSUpdateManager
import live.hms.video.sdk.managers.InitialPeerListManager
import live.hms.video.sdk.managers.OnPeerJoinManager
import live.hms.video.sdk.managers.OnPeerLeaveManager
import live.hms.video.sdk.managers.OnPeerNetworkUpdateManager
import live.hms.video.sdk.managers.OnPeerRemovedManager
import live.hms.video.sdk.managers.OnPeerUpdateManager
import live.hms.video.sdk.managers.OnPolicyChangeManager
import live.hms.video.sdk.managers.OnRoleChangeRequestManager
import live.hms.video.sdk.managers.OnTrackAddManager
import live.hms.video.sdk.managers.OnTrackRemoveManager
import live.hms.video.sdk.managers.OnTrackUpdateManager
import live.hms.video.sdk.managers.OnTranscriptionManager
import live.hms.video.sdk.managers.OnTranscriptionStateManager
import live.hms.video.sdk.managers.ReconnectPeerListManager
import live.hms.video.sdk.managers.RecordingUpdateManager
import live.hms.video.sdk.managers.RoomInfoManager
import live.hms.video.sdk.managers.RtmpUpdateManager
import live.hms.video.sdk.managers.SessionInfoManager
import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.sdk.managers.TrackUpdateRequestedManager
import live.hms.video.sdk.managers.UseCaseUpdateHmsRoom
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.managers.local.muteonphonecall.MuteOnPhoneCallManager
import live.hms.video.sdk.managers.local.muteonphonecall.helpers.audioFocusFlow
import live.hms.video.sdk.managers.updatePeerCount
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSMessageRecipient
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRecordingConfig
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.PeerListIterator
import live.hms.video.sdk.models.PeerListIteratorOptions
import live.hms.video.sdk.models.PeerSearchResponse
import live.hms.video.sdk.models.PerformanceMeasurement
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.TranscriptionsMode
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.enums.HMSMessageType
import live.hms.video.sdk.models.enums.HMSNotificationMethod
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.sdk.transcripts.HmsTranscripts
import live.hms.video.sessionstore.HmsSessionStore
import live.hms.video.sessionstore.SessionStoreUpdateManager
import live.hms.video.signal.init.HMSLayoutListener
import live.hms.video.signal.init.InitConfig
import live.hms.video.signal.init.LayoutRequestOptions
import live.hms.video.signal.jsonrpc.models.HMSParams
import live.hms.video.transport.HMSTransport
import live.hms.video.transport.ITransport
import live.hms.video.transport.ITransportObserver
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.GsonUtils
import live.hms.video.utils.HMSAgentOs
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.LayoutUtils

/**
 * The SDK's entry: preview, join and leave a room. It owns the session's state ([store]), the
 * transport, and the managers that turn server notifications into updates for the app's listeners,
 * which are called on the main thread.
 */
class SDKDelegate @JvmOverloads constructor(
    private val context: Context,
    private val hmsTrackSettings: HMSTrackSettings = HMSTrackSettings.Builder().build(),
    analyticsEventLevel: HMSAnalyticsEventLevel = HMSAnalyticsEventLevel.ERROR,
) {
    /**
     * One store is shared by every manager and use case below.
     */
    internal val store = SDKStore()

    internal var hmsConfig: HMSConfig? = null
    internal var initConfig: InitConfig? = null
    internal var hasJoined = false
    internal var isReconnecting = false
    /**
     * Makes onPreview fire at most once per preview, even when more policy changes arrive.
     */
    internal var isPreviewListenerCalled = false
    internal var hmsUpdateListener: HMSUpdateListener? = null
    internal var hmsPreviewListener: HMSPreviewListener? = null
    internal var errorListener: IErrorListener? = null
    internal var lowSpeedDuringPreviewEarlyWarning: Deferred<Unit>? = null
    /**
     * Set by trackDegradationManager and read through a lambda by centralTrackStatus, so the
     * reader always sees the latest value.
     */
    internal val degradationActive = AtomicBoolean(false)

    /** Set once onJoin was called for this session; a later peer list is a reconnect's. */
    private var isJoinReported = false

    /** Gets the transcripts that arrive as broadcasts. */
    internal var onTranscripts: ((HmsTranscripts) -> Unit)? = null

    /** Replays the latest bundle: subscribe degradation reads it once a tick. */
    private val statsFlow = MutableSharedFlow<StatsBundle>(replay = 1)

    internal val subscribeDegradationAnalyticsGenerator = SubscribeDegradationAnalyticsGenerator(object : IDegradationAnalytics {
        // The event keeps the time it happened, not the time it is queued.
        override fun restoration(eventTime: Long, trackId: String, degradedAt: Long, durationDegraded: Long, hidden: Boolean) {
            transportLayer.analyticsEventsService.queue(
                AnalyticsEvent(
                    "video.degradation.stats", HMSAnalyticsEventLevel.INFO, false, hashMapOf(
                        "track_id" to trackId, "degraded_at" to degradedAt,
                        "duration" to durationDegraded, "hidden" to hidden
                    ), eventTime
                )
            )
        }

        override fun flush() = transportLayer.analyticsEventsService.flush()
    })

    /**
     * Its sinkAdded is also the remote video tracks' sinkState callback, through
     * RemoteTrackFactory.
     */
    private val centralTrackStatus = CentralTrackStatus(subscribeDegradationAnalyticsGenerator) { degradationActive.get() }

    private val transportObserver = object : ITransportObserver {
        override fun onNotification(message: JsonObject) {
            handleNotification(message)
        }

        override fun onTrackAdd(track: HMSTrack) {
            fireUpdates(onTrackAddManager.manage(track))
        }

        override fun onTrackRemove(track: HMSTrack) {
            fireUpdates(onTrackRemoveManager.manage(track))
        }

        override fun onStateChange(state: TransportState, error: HMSException?) {
            when (state) {
                // Only the first Reconnecting of an outage reaches the listener; repeats are
                // dropped until Joined. A Reconnecting state must come with an error.
                TransportState.Reconnecting -> if (!isReconnecting) {
                    isReconnecting = true
                    onMain { hmsUpdateListener?.onReconnecting(error!!) }
                }
                // Joined counts as a reconnection only after Reconnecting. The first join is
                // reported by reportJoin instead.
                TransportState.Joined -> if (isReconnecting) {
                    isReconnecting = false
                    onMain { hmsUpdateListener?.onReconnected() }
                }
                TransportState.Failed -> {
                    // The listener is captured now, so the error goes to the one that was set when
                    // the failure happened, even if it is replaced before the main thread runs.
                    val listener = errorListener
                    if (error != null) onMain { listener?.onError(error) }
                    HMSCoroutineScope.launch(block = SDKDelegateStateChangeCoroutine(this@SDKDelegate))
                }
                else -> {}
            }
        }

        override fun onNonFatalError(error: HMSException) {
            onMain { errorListener?.onError(error) }
        }

        override fun onStopScreenshare() {
            stopScreenshare(SDKDelegateScreenshareStopListener())
        }

        override fun onTrackMuteChange(localTrack: HMSLocalTrack) {
            // A null update means there is nothing to report for this track, so nothing is fired.
            SDKUpdate.trackMuteUpdate(localTrack as HMSTrack, store)?.let { fireUpdates(listOf(it)) }
        }
    }

    /**
     * The flag is read at call time, so availability follows the latest feature flags.
     */
    private val noiseCancellationStatusChecker = NoiseCancellationStatusChecker(
        context,
        { store.featureFlags?.isFeatureEnabled(Features.NOISE_CANCELLATION) == true },
        // The template's own setting does not reach this SDK; the room's flag stands for it.
        { true }
    )

    /** Loaded before the transport, so the process's peer connection factory is made with its audio processing. */
    private val noiseCancellation = NoiseCancellationFactoryImpl(noiseCancellationStatusChecker).jniLoad(context)
        .also { HMSPeerConnectionFactory.audioProcessingFactory = it.getAudioProcessingFactory(false) }

    /**
     * Property initialisers run in order. This one must come after the noise cancellation load and
     * before every property below that reads transportLayer.
     */
    internal val transportLayer: ITransport = HMSTransport(
        context, transportObserver, analyticsEventLevel, hmsTrackSettings,
        RemoteTrackFactory(centralTrackStatus::sinkAdded)
    )

    /** Reports when noise cancellation is turned on and off, and for how long it ran in the call. */
    private val noiseCancellationReportingUseCase =
        NoiseCancellationReportingUseCase(hmsTrackSettings, noiseCancellationStatusChecker) {
            // Each noise cancellation report is flushed at once instead of waiting for a batch.
            transportLayer.analyticsEventsService.queue(it).flush()
        }

    internal val transportState: TransportState
        get() = transportLayer.state

    internal val performanceMeasurement = PerformanceMeasurement(transportLayer.analyticsEventsService)
    internal val previewSpeedTestUseCase = SpeedTestUseCase()
    /**
     * hasJoined is read through a lambda, so the observers see its current value, not the one at
     * construction.
     */
    internal val networkObserverUseCase = NetworkObserverUseCase(statsFlow, store) { hasJoined }
    internal val rtcStatsObserverUseCase = RtcStatsObserverUseCase(statsFlow, store) { hasJoined }
    private val statsBundleCollector = StatsBundleCollector(statsFlow, transportLayer)
    internal val inconsistencyDetector = InconsistencyDetector(transportLayer.analyticsEventsService, store)
    internal val hmsAudioManager = HMSAudioManager(context)
    internal val muteOnPhoneCallManager =
        MuteOnPhoneCallManager(store, hmsAudioManager.audioFocusFlow(transportLayer.analyticsEventsService))
    /** The join's collector of [muteOnPhoneCallManager]'s flow; the teardown cancels it. */
    internal var phoneCallMuting: Job? = null
    /**
     * Posts degradation updates through fireUpdates and sets degradationActive, which
     * centralTrackStatus reads.
     */
    internal val trackDegradationManager = TrackDegradationManager(
        store, statsFlow, centralTrackStatus, ::fireUpdates, subscribeDegradationAnalyticsGenerator
    ) { degradationActive.set(it) }

    internal val activeSpeakerManager = ActiveSpeakerManager(store)
    /** The app's listener for the speakers' audio levels; cleared at leave. */
    var audioObserver: HMSAudioListener?
        get() = activeSpeakerManager.audioObserver
        set(value) {
            activeSpeakerManager.audioObserver = value
        }

    private val onPeerJoinManager = OnPeerJoinManager(store)
    private val onPeerLeaveManager = OnPeerLeaveManager(store)
    private val onPeerUpdateManager = OnPeerUpdateManager(store)
    private val onTrackAddManager = OnTrackAddManager(store)
    private val onTrackRemoveManager = OnTrackRemoveManager(store)
    private val onTrackUpdateManager = OnTrackUpdateManager(store)
    private val initialPeerListManager = InitialPeerListManager(store, onTrackAddManager, onPeerJoinManager)
    private val reconnectPeerListManager = ReconnectPeerListManager(
        store, onTrackAddManager, onTrackRemoveManager, onPeerJoinManager, onPeerLeaveManager,
        onTrackUpdateManager, onPeerUpdateManager
    )
    private val onPolicyChangeManager = OnPolicyChangeManager(store)
    private val broadcastManager = BroadcastManager(store)
    /**
     * onTranscripts is read on every call, so a listener set later still gets transcripts.
     */
    private val onTranscriptionManager = OnTranscriptionManager(store) { onTranscripts?.invoke(it) }
    private val onTranscriptionStateManager = OnTranscriptionStateManager(store)
    private val onRoleChangeRequestManager = OnRoleChangeRequestManager(store)
    private val onPeerNetworkUpdateManager = OnPeerNetworkUpdateManager(store)
    private val onPeerRemovedManager = OnPeerRemovedManager(store)
    private val trackUpdateRequestedManager = TrackUpdateRequestedManager(store)
    private val hlsUpdateManager = HLSUpdateManager(store)
    private val rtmpUpdateManager = RtmpUpdateManager(store)
    private val recordingUpdateManager = RecordingUpdateManager(store)
    private val roomInfoManager = RoomInfoManager(store)
    private val sessionInfoManager = SessionInfoManager(store)
    private val trackLayerUpdateManager = TrackLayerUpdateManager(store)
    private val sessionStoreUpdateManager = SessionStoreUpdateManager(store)
    private val hmsWhiteBoardManager = HmsWhiteBoardManager(store)
    private val hmsPollsStartManager = HmsPollsStartManager(store, ::getPollQuestions)
    private val hmsPollsStopManager = HmsPollsStopManager(store)
    private val hmsPollResultsManager = HmsPollResultsManager(store)

    /** Each server notification method with the manager that handles its params. */
    private val notificationHandlers: Map<String, (JsonObject) -> List<SDKUpdate>> = mapOf(
        HMSNotificationMethod.PEER_LIST to { message ->
            if (isJoinReported) reconnectPeerListManager.manage(message.params())
            else initialPeerListManager.manage(message.params()).also { reportJoin() }
        },
        HMSNotificationMethod.ROOM_STATE to {
            // The room state arrives in the shape of a peer list, and only its room is used.
            UseCaseUpdateHmsRoom().updateHmsRoom(it.params<HMSNotifications.PeerList>().room, store)
        },
        HMSNotificationMethod.PEER_JOIN to { onPeerJoinManager.manage(it.params()) + updatePeerCount(true, store) },
        HMSNotificationMethod.PEER_LEAVE to { onPeerLeaveManager.manage(it.params()) + updatePeerCount(false, store) },
        HMSNotificationMethod.ON_PEER_UPDATE to { onPeerUpdateManager.manage(it.params()) },
        HMSNotificationMethod.ON_TRACK_ADD to { onTrackAddManager.manage(it.params<HMSNotifications.TrackMetadata>()) },
        HMSNotificationMethod.ON_TRACK_UPDATE to { onTrackUpdateManager.manage(it.params()) },
        HMSNotificationMethod.ACTIVE_SPEAKERS to { activeSpeakerManager.manage(it.params()) },
        HMSNotificationMethod.ON_BROADCAST to {
            val broadcast = it.params<HMSNotifications.OnBroadcast>()
            // Broadcasts of the transcript type go to their own manager and never reach
            // onMessageReceived.
            if (broadcast.info.type == TRANSCRIPT_MESSAGE_TYPE) onTranscriptionManager.manage(broadcast)
            else broadcastManager.manage(broadcast)
        },
        HMSNotificationMethod.ON_POLICY_CHANGE to {
            // A policy change is what can start the preview's local tracks; reportPreview returns
            // early when there is no preview.
            onPolicyChangeManager.manage(it.params()).also { reportPreview() }
        },
        HMSNotificationMethod.ON_ROLE_CHANGE_REQUEST to { onRoleChangeRequestManager.manage(it.params()) },
        HMSNotificationMethod.ON_CONNECTION_QUALITY_UPDATE to { onPeerNetworkUpdateManager.manage(it.params()) },
        HMSNotificationMethod.ON_PEER_REMOVED to { onPeerRemovedManager.manage(it.params()) },
        HMSNotificationMethod.ON_TRACK_UPDATE_REQUEST to {
            // Two methods share one manager, and the params type picks which overload runs.
            trackUpdateRequestedManager.manage(it.params<HMSNotifications.TrackUpdateRequest>())
        },
        HMSNotificationMethod.ON_CHANGE_TRACK_MUTE_REQUEST to {
            trackUpdateRequestedManager.manage(it.params<HMSNotifications.ChangeTrackMuteRequest>())
        },
        HMSNotificationMethod.ON_RTMP_START to {
            rtmpUpdateManager.manage(it.params<HMSNotifications.RtmpUpdatedNotification.Start>())
        },
        HMSNotificationMethod.ON_RTMP_STOP to {
            rtmpUpdateManager.manage(it.params<HMSNotifications.RtmpUpdatedNotification.Stop>())
        },
        HMSNotificationMethod.ON_RECORD_START to {
            recordingUpdateManager.manage(it.params<HMSNotifications.RecordingStateChangeNotification.Start>())
        },
        HMSNotificationMethod.ON_RECORD_STOP to {
            recordingUpdateManager.manage(it.params<HMSNotifications.RecordingStateChangeNotification.Stop>())
        },
        HMSNotificationMethod.ON_HLS_START to { hlsUpdateManager.manage(it.params()) },
        HMSNotificationMethod.ON_HLS_STOP to { hlsUpdateManager.manage(it.params()) },
        HMSNotificationMethod.ON_TRACK_LAYER_UPDATE to { trackLayerUpdateManager.manage(it.params()) },
        HMSNotificationMethod.ROOM_INFO to { roomInfoManager.manage(it.params()) },
        HMSNotificationMethod.SESSION_INFO to { sessionInfoManager.manage(it.params()) },
        HMSNotificationMethod.ON_TRANSCRIPTION_UPDATE to { onTranscriptionStateManager.manage(it.params()) },
        HMSNotificationMethod.ON_METADATA_CHANGE to { sessionStoreUpdateManager.manage(it.params()) },
        HMSNotificationMethod.ON_WHITEBOARD_UPDATE to { hmsWhiteBoardManager.manage(it.params()) },
        HMSNotificationMethod.ON_POLL_START to { hmsPollsStartManager.manage(it.params()) },
        HMSNotificationMethod.ON_POLL_STOP to { hmsPollsStopManager.manage(it.params()) },
        HMSNotificationMethod.ON_POLL_STATS to { hmsPollResultsManager.manage(it.params()) },
    )

    /**
     * Reified, so each handler's expected params type becomes Gson's target.
     */
    private inline fun <reified T> JsonObject.params(): T = GsonUtils.gson.fromJson(get("params"), T::class.java)

    private fun handleNotification(message: JsonObject) {
        // A missing or unknown method finds no handler and is logged, then dropped.
        val method = message.get("method")?.asString
        val handler = notificationHandlers[method]
        if (handler == null) {
            HMSLogger.w(TAG, "Unhandled notification $method")
            return
        }
        // A handler that throws is logged along with the whole message, and later notifications
        // are still handled.
        try {
            fireUpdates(handler(message))
        } catch (e: Exception) {
            HMSLogger.e(TAG, "Failed handling $method: $message", e)
        }
    }

    /**
     * Hands the updates to the app's listener on the main thread: the update listener once joining,
     * the preview listener's room and peer callbacks before.
     */
    internal fun fireUpdates(updates: List<SDKUpdate>) {
        // An empty list never posts to the main thread.
        if (updates.isEmpty()) return
        onMain {
            // The listeners and the room are read on the main thread at delivery, not when the
            // updates were made.
            val listener = hmsUpdateListener
            val preview = hmsPreviewListener
            val room = store.getRoom()
            updates.forEach { update ->
                when (update) {
                    is SDKUpdate.Room -> room?.let {
                        // Until join sets the update listener, only the preview listener gets room
                        // and peer updates. Track, message and request updates are dropped until
                        // then.
                        if (listener != null) listener.onRoomUpdate(update.type, it) else preview?.onRoomUpdate(update.type, it)
                    }
                    is SDKUpdate.Peer ->
                        if (listener != null) listener.onPeerUpdate(update.type, update.peer) else preview?.onPeerUpdate(update.type, update.peer)
                    is SDKUpdate.Track -> listener?.onTrackUpdate(update.type, update.track, update.peer)
                    is SDKUpdate.Broadcast -> listener?.onMessageReceived(update.message)
                    is SDKUpdate.HMSRoleChangeRequest ->
                        listener?.onRoleChangeRequest(HMSRoleChangeRequest(update.requestedBy, update.suggestedRole, update.token))
                    is SDKUpdate.HMSTrackStateUpdate ->
                        listener?.onChangeTrackStateRequest(HMSChangeTrackStateRequest(update.track, update.requestedBy, update.mute))
                    is SDKUpdate.HMSPeerRemoved -> {
                        listener?.onRemovedFromRoom(HMSRemovedFromRoom(update.reason, update.removedBy, update.roomWasEnded))
                        // Being removed also ends the session locally, after the listener has
                        // heard why.
                        HMSCoroutineScope.launch { leaveMeeting() }
                    }
                }
            }
        }
    }

    private fun onMain(block: () -> Unit) {
        // Always posts, never runs inline, even when the caller is already on the main thread.
        HMSCoroutineScope.launch(Dispatchers.Main) { block() }
    }

    /** The first peer list of a session means the join is complete. */
    private fun reportJoin() {
        // Set before the room check, so the next peer list goes to the reconnect manager even when
        // no room is stored.
        isJoinReported = true
        val room = store.getRoom() ?: return
        trackDegradationManager.onJoin()
        statsBundleCollector.start()
        // A peer whose role may publish anything counts as a WebRTC peer, and only then is noise
        // cancellation turned on from the settings.
        val isWebrtcPeer = store.localPeer?.hmsRole?.publishParams?.allowed?.isNotEmpty() == true
        if (isWebrtcPeer && hmsTrackSettings.audioSettings?.enableNoiseCancellation == true) {
            noiseCancellation.noiseCancellationEnabled = true
        }
        noiseCancellationReportingUseCase.peerJoined(isWebrtcPeer, hmsTrackSettings)
        // The join time runs from join() until the first peer list.
        HMSCoroutineScope.launch { performanceMeasurement.end(EVENT_TYPE.JOIN_CALL).flushJoin(true) }
        onMain { hmsUpdateListener?.onJoin(room) }
    }

    /** During preview the local tracks are made once the policy has given the local role. */
    private fun reportPreview() {
        val listener = hmsPreviewListener ?: return
        val peer = store.localPeer ?: return
        // Checked after the listener and the peer, so a policy that arrives before either does not
        // use up the one onPreview call.
        if (isPreviewListenerCalled) return
        isPreviewListenerCalled = true
        HMSCoroutineScope.launch {
            try {
                val tracks = makeLocalTracks(peer)
                // Without a room, the tracks are still made but onPreview is not called.
                val room = store.getRoom() ?: return@launch
                performanceMeasurement.firePreviewPerformanceMeasurementEvent(true)
                onMain { listener.onPreview(room, tracks) }
            } catch (e: HMSException) {
                onMain { listener.onError(e) }
            }
        }
    }

    /** Makes the local tracks the role may publish and that the peer does not have yet. */
    private suspend fun makeLocalTracks(peer: HMSLocalPeer): Array<HMSTrack> {
        val allowed = peer.hmsRole.publishParams?.allowed.orEmpty()
        // Tracks the peer already has are kept, so calling this again, as publishing after a
        // preview does, reuses the preview's tracks.
        if (peer.audioTrack == null && "audio" in allowed) {
            peer.audioTrack = transportLayer.getLocalTrackByType(context, hmsTrackSettings, HMSTrackType.AUDIO) as HMSLocalAudioTrack?
        }
        if (peer.videoTrack == null && "video" in allowed) {
            // The camera starts capturing as soon as the track is made.
            peer.videoTrack = (transportLayer.getLocalTrackByType(context, hmsTrackSettings, HMSTrackType.VIDEO) as HMSLocalVideoTrack?)
                ?.also { it.capturer.start() }
        }
        return peer.getAllTracks()
    }

    internal suspend fun publishLocalTracks(peer: HMSLocalPeer) {
        transportLayer.publish(makeLocalTracks(peer))
    }

    private fun localPeerFor(config: HMSConfig): HMSLocalPeer {
        // Made once per session, from blank strings and a placeholder role with priority 0.
        val peer = store.localPeer ?: HMSLocalPeer("", config.userName, HMSRole("", null, null, priority = 0), config.metadata)
            .also { store.localPeer = it }
        // A room with blank ids is stored, so store.getRoom() is never null from here on.
        if (store.getRoom() == null) store.setRoom(HMSRoom("", "", store))
        return peer
    }

    /**
     * Connects and shows the local tracks before joining: [HMSPreviewListener.onPreview] gets the
     * room and the tracks the role may publish; with [HMSConfig.captureNetworkQualityInPreview] the
     * local peer's network quality follows as a peer update.
     */
    fun preview(config: HMSConfig, listener: HMSPreviewListener) {
        hmsConfig = config
        // The preview listener hears errors until join replaces it.
        errorListener = listener
        val peer = localPeerFor(config)
        performanceMeasurement.startPreview()
        HMSCoroutineScope.launch(block = SDKDelegatePreviewCoroutine(peer, this, listener, config))
    }

    /**
     * Joins the room; [HMSUpdateListener.onJoin] follows with the room, then the peers already in it.
     */
    fun join(config: HMSConfig, hmsUpdateListener: HMSUpdateListener) {
        // A second join is rejected through the new listener, and the session is left as it is.
        if (hasJoined || isJoinReported) {
            hmsUpdateListener.onError(
                ErrorFactory.WebsocketMethodErrors.AlreadyJoined(ErrorFactory.Action.JOIN, "Already joined the room")
            )
            return
        }
        hmsConfig = config
        this.hmsUpdateListener = hmsUpdateListener
        errorListener = hmsUpdateListener
        val peer = localPeerFor(config)
        performanceMeasurement.start(EVENT_TYPE.JOIN_CALL)
        HMSCoroutineScope.launch { JoinBlock(this@SDKDelegate, config, peer, hmsUpdateListener)() }
    }

    /**
     * Leaves the room (or ends the preview) and clears the session, so a later preview or join
     * starts afresh.
     */
    @JvmOverloads
    fun leave(hmsActionResultListener: HMSActionResultListener? = null) {
        HMSCoroutineScope.launch {
            leaveMeeting()
            withContext(Dispatchers.Main) { hmsActionResultListener?.onSuccess() }
        }
    }

    /**
     * Sends a chat message to everyone in the room.
     */
    fun sendBroadcastMessage(message: String, type: String = HMSMessageType.CHAT, hmsMessageResultListener: HMSMessageResultListener) {
        send(message, type, HMSMessageRecipient(), hmsMessageResultListener)
    }

    fun addStatsObserver(observer: HMSStatsObserver) {
        rtcStatsObserverUseCase.addStatsObserver(observer)
    }

    /** The local peer's network quality during the call, from the loss in the stats, once a second. */
    fun addNetworkObserver(observer: HMSNetworkObserver) {
        networkObserverUseCase.addNetworkObserver(observer)
    }

    /**
     * Fetches the room layout for the token's role; [LayoutRequestOptions.endpoint] names the
     * layout service (null: the default one).
     */
    fun getRoomLayout(authToken: String, layoutRequestOptions: LayoutRequestOptions?, layoutListener: HMSLayoutListener) {
        LayoutUtils.getLayoutConfigByToken(authToken, layoutRequestOptions, layoutListener, HMSAgentOs.ANDROID)
    }

    /** Sends a chat message to the peers of the given roles. */
    fun sendGroupMessage(message: String, type: String = HMSMessageType.CHAT, roles: List<HMSRole>, hmsMessageResultListener: HMSMessageResultListener) {
        send(message, type, HMSMessageRecipient(recipientRoles = roles, recipientType = HMSMessageRecipientType.ROLES), hmsMessageResultListener)
    }

    /** Sends a chat message to one peer. */
    fun sendDirectMessage(message: String, type: String = HMSMessageType.CHAT, recipient: HMSPeer, hmsMessageResultListener: HMSMessageResultListener) {
        send(message, type, HMSMessageRecipient(recipientPeer = recipient, recipientType = HMSMessageRecipientType.PEER), hmsMessageResultListener)
    }

    private fun send(message: String, type: String, recipient: HMSMessageRecipient, listener: HMSMessageResultListener) {
        // Without a local peer, the listener gets NotConnected and nothing is sent.
        val localPeer = localPeerOr(listener) ?: return
        val hmsMessage = HMSMessage(message, type, recipient, System.currentTimeMillis(), localPeer)
        HMSCoroutineScope.launch(block = SDKDelegateSendCoroutine(hmsMessage, this, listener))
    }

    /** The roles of the room, as the last policy gave them. */
    fun getRoles(): List<HMSRole> = store.rolesMap.values.toList()

    /**
     * Changes a peer's role: forced at once, else the peer is asked ([HMSUpdateListener.onRoleChangeRequest]).
     * The local peer's own change is always forced.
     */
    fun changeRoleOfPeer(forPeer: HMSPeer, toRole: HMSRole, force: Boolean, hmsActionResultListener: HMSActionResultListener) {
        localPeerOr(hmsActionResultListener) ?: return
        HMSCoroutineScope.launch(block = SDKDelegateRoleChangeCoroutine(forPeer, this, toRole, force, hmsActionResultListener))
    }

    /** Accepts a role change request; the new role's policy follows. */
    fun acceptChangeRole(request: HMSRoleChangeRequest, hmsActionResultListener: HMSActionResultListener) =
        inRoom(hmsActionResultListener) {
            transportLayer.roleChangeAccept(request.token, request.suggestedRole.name)
            hmsActionResultListener.onSuccess()
        }

    /** Asks the owner of a remote track to mute or unmute it. */
    fun changeTrackState(forRemoteTrack: HMSTrack, mute: Boolean, hmsActionResultListener: HMSActionResultListener) =
        inRoom(hmsActionResultListener) {
            // A track whose owner is not in the store is sent with an empty peer id.
            transportLayer.changeTrackState(forRemoteTrack, store.getPeerByTrackId(forRemoteTrack.trackId)?.peerID.orEmpty(), mute)
            hmsActionResultListener.onSuccess()
        }

    /** Asks the others (or those of [roles]) to mute or unmute their tracks of [type] and [source]; null matches all. */
    fun changeTrackState(mute: Boolean, type: HMSTrackType?, source: String?, roles: List<HMSRole>?, hmsActionResultListener: HMSActionResultListener) =
        inRoom(hmsActionResultListener) {
            transportLayer.changeTrackState(mute, type, source, roles?.map { it.name }, it.peerID)
            hmsActionResultListener.onSuccess()
        }

    /** Removes a peer from the room; it hears [HMSUpdateListener.onRemovedFromRoom]. */
    fun removePeerRequest(peer: HMSPeer, reason: String, hmsActionResultListener: HMSActionResultListener) =
        inRoom(hmsActionResultListener) {
            transportLayer.removePeerRequest(peer.peerID, reason)
            hmsActionResultListener.onSuccess()
        }

    /** Ends the room for everyone, then leaves it; with [lock] no one can join it again. */
    fun endRoom(reason: String, lock: Boolean, hmsActionResultListener: HMSActionResultListener) =
        inRoom(hmsActionResultListener) {
            transportLayer.endRoom(reason, lock)
            hmsActionResultListener.onSuccess()
            // Once the end request returns, the room is left through LeaveResultListener.
            LeaveResultListener(this).onSuccess()
        }

    fun changeName(name: String, hmsActionResultListener: HMSActionResultListener) =
        inRoom(hmsActionResultListener) {
            transportLayer.changeName(name)
            // The local name changes only after the server call returns. A failure leaves the old
            // name and reaches the listener.
            it.name = name
            hmsActionResultListener.onSuccess()
        }

    fun changeMetadata(metadata: String, hmsActionResultListener: HMSActionResultListener) =
        inRoom(hmsActionResultListener) {
            transportLayer.changeMetadata(metadata)
            it.metadata = metadata
            hmsActionResultListener.onSuccess()
        }

    /** Pages through the room's peers, as the server has them; see [PeerListIteratorOptions]. */
    @JvmOverloads
    fun getPeerListIterator(options: PeerListIteratorOptions? = null): PeerListIterator =
        PeerListIterator(options).apply { iteratorImpl = SDKDelegatePeerListIterator(this@SDKDelegate) }

    /** Finds the peers whose name holds [name]: [limit] of them from [offset]. */
    fun findPeersByName(name: String, offset: Long, limit: Int, peerListResultListener: PeerListResultListener) =
        inRoom(peerListResultListener) {
            // The transport takes limit before offset, the reverse of this method's order.
            val page = PeerSearchResponse(store, transportLayer.searchByName(name, limit, offset))
            peerListResultListener.onSuccess(ArrayList(page.peers))
        }

    /** The local peer; without one [listener] hears that no room is joined. */
    private fun localPeerOr(listener: IErrorListener): HMSLocalPeer? = store.localPeer.also {
        // Also returns null, so the caller stops after the listener has heard the error.
        if (it == null) listener.onError(ErrorFactory.GenericErrors.NotConnected(ErrorFactory.Action.NONE, "Not in a room"))
    }

    /** Runs [action] with the local peer on the SDK's scope; an error it throws goes to [listener] on the main thread. */
    internal fun inRoom(listener: IErrorListener, action: suspend (HMSLocalPeer) -> Unit) {
        val peer = localPeerOr(listener) ?: return
        HMSCoroutineScope.launch {
            try {
                action(peer)
            } catch (e: HMSException) {
                onMain { listener.onError(e) }
            }
        }
    }

    /**
     * Shares the screen: [mediaProjectionPermissionResultData] is the result of the app's screen
     * capture request; the capture service shows [screenShareNotification] while it runs. The
     * others see a video track with the source "screen".
     */
    @JvmOverloads
    fun startScreenshare(
        resultListener: HMSActionResultListener,
        mediaProjectionPermissionResultData: Intent?,
        screenShareNotification: Notification? = null
    ) = runAction(resultListener) {
        // A null track means there are no video settings, and it ends as a GenericTrack error
        // through inRoom.
        val track = transportLayer.getScreenShareTrack(
            context, hmsTrackSettings, mediaProjectionPermissionResultData, screenShareNotification
        ) as HMSLocalVideoTrack? ?: throw ErrorFactory.TracksErrors.GenericTrack(
            ErrorFactory.Action.TRACK, "No video settings to share the screen with"
        )
        // The screen capturer starts before publishing, and the track joins the peer's auxiliary
        // tracks only once publishing returns.
        track.capturer.start()
        transportLayer.publishScreenshare(track)
        store.localPeer?.auxiliaryTracks?.add(track)
    }

    /** Stops sharing the screen; the others see the screen track removed. */
    fun stopScreenshare(resultListener: HMSActionResultListener) = runAction(resultListener) {
        transportLayer.unpublishScreenshare()
        // Removes every screen track of the peer, not only the last one.
        store.localPeer?.auxiliaryTracks?.removeAll { it.source == HMSTrackSource.SCREEN }
    }

    /**
     * Starts HLS streaming of the room (and its recording, with a recording config); every peer's
     * room gets the state with the variants and their start time.
     */
    fun startHLSStreaming(config: HMSHLSConfig, hmsActionResultListener: HMSActionResultListener) =
        runAction(hmsActionResultListener) { transportLayer.startHLSStreaming(config) }

    fun stopHLSStreaming(config: HMSHLSConfig?, hmsActionResultListener: HMSActionResultListener) =
        runAction(hmsActionResultListener) { transportLayer.stopHLSStreaming(config) }

    /**
     * Streams the room to the config's RTMP URLs and, with record set, records it; every peer's room
     * gets the RTMP and recording states.
     */
    fun startRtmpOrRecording(config: HMSRecordingConfig, hmsActionResultListener: HMSActionResultListener) =
        runAction(hmsActionResultListener) { transportLayer.startRtmpOrRecording(config) }

    fun stopRtmpAndRecording(hmsActionResultListener: HMSActionResultListener) =
        runAction(hmsActionResultListener) { transportLayer.stopRtmpAndRecording() }

    /** Every peer's room gets the transcription's state ([HMSRoom.transcriptions]). */
    fun startTranscription(mode: TranscriptionsMode, hmsActionResultListener: HMSActionResultListener) =
        runAction(hmsActionResultListener) { transportLayer.startTranscription(mode) }

    fun stopTranscription(mode: TranscriptionsMode, hmsActionResultListener: HMSActionResultListener) =
        runAction(hmsActionResultListener) { transportLayer.stopTranscription(mode) }

    /** [listener] gets the room's transcripts on the main thread; null stops that. */
    fun setTranscriptsListener(listener: ((HmsTranscripts) -> Unit)?) {
        // Wraps the listener so each call is posted to the main thread.
        onTranscripts = listener?.let { { transcripts -> onMain { it(transcripts) } } }
    }

    /** Sends a request; [listener] hears how it went on the main thread. */
    private fun runAction(listener: HMSActionResultListener, request: suspend () -> Unit) =
        inRoom(listener) {
            request()
            // Success is posted only after the request returns. An HMSException it throws goes to
            // onError instead.
            onMain { listener.onSuccess() }
        }

    /** Takes audio focus and picks the output before a call, as joining does. */
    internal fun startAudioManager() {
        hmsAudioManager.start(
            { HMSLogger.e(TAG, "Bluetooth error: $it") },
            { audioDevice, available -> HMSLogger.d(TAG, "Audio device: $audioDevice of $available") }
        )
    }

    /** A new camera track on the camera of [cameraFacing], not yet capturing; null without video settings. */
    internal suspend fun getLocalVideoTrack(cameraFacing: CameraFacing): HMSTrack? =
        transportLayer.getLocalTrackByType(
            context,
            HMSTrackSettings.Builder().video(hmsTrackSettings.videoSettings?.builder()?.cameraFacing(cameraFacing)?.build()).build(),
            HMSTrackType.VIDEO
        )

    /** Gets the transport's connection steps: init, socket, ICE, media. */
    internal fun addDiagnosticListener(listener: ITransportListener) {
        // One listener at a time; setting a new one replaces the last.
        transportLayer.diagnosticListener = listener
    }

    /**
     * Runs the local video's frames through [plugin] ([pluginFrameRate] frames a second; 0: every
     * frame); [HMSActionResultListener.onSuccess] once it runs.
     * @throws HMSException when the plugin can't be added, e.g. while another add is in progress
     */
    @JvmOverloads
    fun addPlugin(plugin: HMSVideoPlugin, resultListener: HMSActionResultListener, pluginFrameRate: Int = 0) {
        // The local track's max frame rate becomes the plugin's input rate, or 0 when there is no
        // local video track or no rate.
        val inputFrameRate = store.localPeer?.videoTrack?.settings?.maxFrameRate ?: 0
        HMSStreamFactory.addPlugin(plugin, resultListener, inputFrameRate, pluginFrameRate, transportLayer.analyticsEventsService)
    }

    fun removePlugin(plugin: HMSVideoPlugin) {
        HMSStreamFactory.removePlugin(plugin)
    }

    /** Whether noise cancellation can run: its model is bundled and the room's flags allow it. */
    fun isNoiseCancellationAvailable(): AvailabilityStatus = noiseCancellationStatusChecker.isNoiseCancellationAvailable()

    /** Noise cancellation on the local audio; it stays off while it is not available. */
    var noiseCancellationEnabled: Boolean
        get() = noiseCancellation.noiseCancellationEnabled
        set(value) {
            // Every set is reported, including one that repeats the current value.
            noiseCancellation.noiseCancellationEnabled = value
            noiseCancellationReportingUseCase.noiseCancellationState(value)
        }

    /** The room's session store: set and get keys shared by its peers, and listen to their changes. */
    val hmsSessionStore: HmsSessionStore = HmsSessionStore(
        transportLayer::setSessionMetadata, transportLayer::getSessionMetadata, transportLayer::listenMetadataChange
    ).also { store.hmsSessionStore = it }

    /** Polls, quizzes and the whiteboard of the room. */
    val hmsInteractivityCenter: HmsInteractivityCenter = HmsInteractivityCenter(
        pollCreate = transportLayer::setPollInfo,
        addQuestion = transportLayer::setPollQuestions,
        startPoll = transportLayer::startPoll,
        stopPoll = transportLayer::stopPoll,
        sendAnswers = { transportLayer.setPollResponses(HMSParams.PollResponseSet(it.hmsPoll.pollId, it.allAnswers)) },
        getResponsesInternal = transportLayer::getPollResponses,
        getPollResults = transportLayer::getPollResult,
        getLeaderboard = { transportLayer.getPollLeaderboard(it).mapToPollLeaderboardResponse() },
        getAllPollQuestions = ::getPollQuestions,
        pollGetList = { state, count, last -> transportLayer.getPollList(HMSParams.PollListQuery(state, count, last)) },
        createWhiteBoard = transportLayer::createWhiteboard,
        getWhiteBoard = transportLayer::getWhiteboard,
        getTransportState = { transportLayer.state },
        sdkStore = store,
        isQa = { hmsConfig?.initEndpoint?.contains("qa") == true },
    ).also { store.hmsInteractivityCenter = it }

    /** A poll's questions with their options and answers; a failure comes back in the container. */
    private suspend fun getPollQuestions(pollId: String): QuestionContainer = try {
        // Each entry destructures into the question, its options and its answer.
        QuestionContainer(transportLayer.getPollQuestions(pollId).questions.map { (q, options, answer) ->
            HMSPollQuestion(
                q.questionID, q.type, q.text, q.canSkip, q.canChangeResponse, q.duration, q.weight,
                q.answerShortMinLength, q.answerLongMinLength, options, answer, q.negative
            )
        })
    } catch (e: HMSException) {
        // A failed fetch comes back inside the container instead of being thrown.
        QuestionContainer(error = e)
    }

    internal suspend fun leaveMeeting() {
        // Capture stops and the capturer is disposed before the transport leaves, so a later
        // session makes a new capturer.
        store.localPeer?.videoTrack?.apply { stopCapturing(); capturer.dispose() }
        // The plugins ran on this session's video source; a later session builds them anew.
        HMSStreamFactory.clean()
        // The report is taken and flushed before reset clears it.
        noiseCancellationReportingUseCase.getReport()?.let { transportLayer.analyticsEventsService.queue(it).flush() }
        noiseCancellationReportingUseCase.reset()
        transportLayer.leave()
        tearDownSDKDelegate()
    }

    internal suspend fun tearDownSDKDelegate() {
        // coroutineScope waits for the teardown block and its children before isJoinReported is
        // cleared. That way the next session's first peer list counts as a join.
        statsBundleCollector.close()
        coroutineScope(SDKDelegateTearDownCoroutine(this))
        isJoinReported = false
    }

    companion object {
        private const val TAG = "SDKDelegate"

        /** The broadcast type that carries transcripts instead of a chat message. */
        private const val TRANSCRIPT_MESSAGE_TYPE = "hms_transcript"
    }
}
