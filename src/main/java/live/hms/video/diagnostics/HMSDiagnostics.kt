package live.hms.video.diagnostics

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import org.webrtc.AudioTrack
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.IceCandidate
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch
import live.hms.video.diagnostics.models.ConnectivityCheckResult
import live.hms.video.diagnostics.models.ConnectivityState
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKDelegate
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

/**
 * You can use [HMSDiagnostics] class to check various things that can effect the experience of meeting.
 * This class checks the device selected and audio input and output, for camera it plays the video in preview.
 * For performing connectivity checks you can pass an appropriate region as a parameter to [startConnectivityCheck] method to
 * find out if the region is reachable and then choose that region. It runs diagnostics
 *  on ICE, Mediaserver connectivity and Network conditions and populates a [ConnectivityCheckResult] and also sends it to [ConnectivityCheckListener]
 * object passed to [startConnectivityCheck].
 */
class HMSDiagnostics(
    internal val delegate: SDKDelegate,
    customerUserId: String?,
) {

    internal var result: ConnectivityCheckResult = ConnectivityCheckResult()
    private var connectivityCheckListener: ConnectivityCheckListener? = null

    private var recorder: MediaRecorder? = null
    private var recordingPath: String? = null

    private var lastNetworkQualityUpdatedAt: Long = 0L

    init {
        // The audio manager is started as soon as the object is built, before any check is run.
        delegate.startAudioManager()
    }

    /**
     * Handler used to schedule a runnable that reschedules itself after a fixed delay
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * video track over which [HMSDiagnostics] performs the camera check
     */
    var videoTrack: HMSLocalVideoTrack? = null

    /**
     * audio the speaker check plays when the mic check made no recording
     */
    var testAudioUrl: String = "https://media.example/test-audio.wav"

    /**
     * init endpoint the connectivity check joins through, as [HMSConfig.initEndpoint]
     */
    var initEndpoint: String = "https://prod-init.service.example/init"

    /**
     * runnable used to schedule media recording
     */
    private var runnable: Runnable? = null



    /**
     * [MediaPlayer] used for Speaker check
     */
    private var mp: MediaPlayer? = null
    private var isPreparing: Boolean = false

    companion object {

        private const val TAG = "HMSDiagnostic"
    }

    /**
     *Listener to listen to events from Transport
     */
    private val transportListener: ITransportListener =
        object : ITransportListener {
            override fun onInitFetched() {
                HMSLogger.d(TAG, "onInitFetched")
                result.signallingReport.isInitConnected = true
                result.connectivityState = ConnectivityState.INIT_FETCHED
                connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.INIT_FETCHED)
            }

            override fun onWebSocketConnected(websocketUrl: String) {
                HMSLogger.d(TAG, "onWebSocketConnected")
                connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.SIGNAL_CONNECTED)
                result.connectivityState = ConnectivityState.SIGNAL_CONNECTED
                result.signallingReport.isConnected = true
                result.signallingReport.websocketUrl = websocketUrl
            }

            override fun onICEConnected(isPublish: Boolean) {
                HMSLogger.d(TAG, "onICEConnected , isPublish :: $isPublish")
                if (isPublish) {
                    result.mediaServerReport.isPublishICEConnected = true
                    result.isPublishICEConnected = true
                    // ICE_ESTABLISHED is reported only once both publish and subscribe ICE are
                    // connected, whichever arrives second. A repeated publish event after that
                    // would report it again.
                    if (result.isSubscribeICEConnected) {
                        result.connectivityState = ConnectivityState.ICE_ESTABLISHED
                        connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.ICE_ESTABLISHED)
                    }
                } else {
                    result.mediaServerReport.isSubcribeICEConnected = true
                    result.isSubscribeICEConnected = true
                    if (result.isPublishICEConnected) {
                        result.connectivityState = ConnectivityState.ICE_ESTABLISHED
                        connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.ICE_ESTABLISHED)
                    }
                }
            }

            override fun onError(error: HMSException) {}
            override fun onCompleted() {}
            override fun onIceCandidate(candidate: IceCandidate, isPublish: Boolean) {
                if (isPublish) {
                    result.mediaServerReport.publishIceCandidatesGathered.add(candidate)
                } else {
                    result.mediaServerReport.subscribeIceCandidatesGathered.add(candidate)
                }
            }

            override fun onMediaCaptured() {
                result.connectivityState = ConnectivityState.MEDIA_CAPTURED
                connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.MEDIA_CAPTURED)
            }

            override fun onMediaPublished() {
                result.connectivityState = ConnectivityState.MEDIA_PUBLISHED
                connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.MEDIA_PUBLISHED)
            }

            override fun onSelectedCandidatePairChanged(
                event: CandidatePairChangeEvent?,
                isPublish: Boolean
            ) {
                if (isPublish) {
                    result.mediaServerReport.publishICECandidatePairSelected.local = event?.local
                    result.mediaServerReport.publishICECandidatePairSelected.remote = event?.remote
                } else {
                    result.mediaServerReport.subscribeICECandidatePairSelected.local = event?.local
                    result.mediaServerReport.subscribeICECandidatePairSelected.remote = event?.remote
                }
            }

            override fun onNetworkQuality(quality: Int) {
                // negative values are not counted
                if (quality < 0) {
                    return
                }

                // The first score has no earlier value to carry forward, so it only starts the
                // clock. Every later score first fills in the seconds the previous one held, then
                // appends itself.
                if (result.networkQualityValues.isEmpty()) {
                    result.networkQualityValues.add(quality.toFloat())
                    lastNetworkQualityUpdatedAt = System.currentTimeMillis()
                } else {
                    addPendingCQSTillNow()
                    result.networkQualityValues.add(quality.toFloat())
                }

                updateAverageCQSInResult()
            }

            override fun onRTCTrackAdded(track: HMSTrack) {
                if (track is HMSRemoteAudioTrack) {
                    HMSLogger.d(TAG, "Setting volume of remote track to 0")
                    (track.nativeTrack as AudioTrack).setVolume(0.0)
                }
            }
        }

    /**
     * update average cqs value of network_quality_values on result
     */
    internal fun updateAverageCQSInResult() {
        // The average of an empty list is NaN, so the stored score is left untouched until at
        // least one value exists.
        if (result.networkQualityValues.isNotEmpty()) {
            result.mediaServerReport.connectionQualityScore =
                result.networkQualityValues.average().toFloat()
        }
    }

    /**
     * start video capture for the camera check
     */
    fun startCameraCheck(
        cameraFacing: HMSVideoTrackSettings.CameraFacing = HMSVideoTrackSettings.CameraFacing.FRONT,
        listener: HMSCameraCheckListener
    ) {
        HMSCoroutineScope.launch {
            try {
                val track = delegate.getLocalVideoTrack(cameraFacing)
                videoTrack = track as HMSLocalVideoTrack
                track.capturer.start()
                listener.onVideoTrack(track)
                result.deviceTestReport.videoInputReport.isPassed = true
            } catch (ex: HMSException) {
                listener.onError(ex)
                result.deviceTestReport.videoInputReport.isPassed = false
            }
        }
    }

    /**
     * stop video capture
     */
    fun stopCameraCheck() {
        videoTrack?.stopCapturing()
    }

    /**
     * start sending audio level to listener provided while getting mic input
     */
    fun startMicCheck(context: Context, listener: HMSAudioDeviceCheckListener) {

        // a recorder of an earlier mic check is released before the new one records
        recorder?.release()
        recorder = MediaRecorder()

        // setting 10 ms frequency for taking audio sample
        runnable = object : Runnable {
            override fun run() {
                try {
                    // maxAmplitude returns the peak since the previous call, so each tick reports
                    // the loudest sample from roughly the last 10 ms. A null recorder reports 0.
                    val volume: Int = recorder?.maxAmplitude ?: 0
                    listener.onAudioLevelChanged(volume)
                    // The runnable reposts itself, so sampling continues until stopMicCheck clears
                    // the handler. An IllegalStateException, for example before start or after
                    // release, stops the loop because no repost happens.
                    runnable?.let { handler.postDelayed(it, 10) }
                } catch (e: IllegalStateException) {
                }
            }
        }

        try {

            recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            // Polling is scheduled before prepare and start. Early ticks may throw
            // IllegalStateException, which ends the loop without notifying the listener.
            runnable?.let { handler.postDelayed(it, 10) }
            recorder?.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
            recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)


            // The mic recording is written to the cache directory. Its path is later used by the
            // speaker check as the playback source.
            recordingPath = File(context.cacheDir, "MediaUtil#micAvailTestFile").absolutePath
            recorder?.setOutputFile(recordingPath)
            recorder?.prepare()
            recorder?.start() // Recording is now started
            listener.onSuccess()
            result.deviceTestReport.audioInputReport.isPassed = true
        } catch (exception: Exception) {
            // the failed recorder is released and no longer sampled, so stopMicCheck has nothing to stop
            runnable?.let { handler.removeCallbacks(it) }
            recorder?.release()
            recorder = null
            val msg =
                if (exception.message
                        .isNullOrEmpty()
                ) "Exception in starting mic" else exception.message!!
            listener.onError(
                ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                    ErrorFactory.Action.TRACK,
                    "microphone",
                    msg,
                    false
                )
            )
            result.deviceTestReport.audioInputReport.isPassed = false
        }
    }

    /**
     * stop sending audio level to listener provided while getting mic input
     */
    fun stopMicCheck() {
        // Only the mic sampling runnable is removed: the connectivity check's timed leave stays.
        runnable?.let { handler.removeCallbacks(it) }
        recorder?.stop()
        recorder?.release()
        // a second stop finds no recorder, as stop on a released one throws
        recorder = null
    }

    /**
     * starts audio playback
     */
    fun startSpeakerCheck() {
        // A new player is created only when nothing is playing and no prepare is pending. This
        // keeps repeated calls from stacking players.
        if (mp?.isPlaying != true && !isPreparing) {
            try {
                // the player of an earlier check that played to its end is released first
                mp?.release()
                mp = MediaPlayer()
                isPreparing = true

                // play the mic check recording if there is one, otherwise a test audio
                if (recordingPath.isNullOrEmpty()) {
                    mp?.setDataSource(testAudioUrl)

                } else {
                    mp?.setDataSource(recordingPath)
                }
                // prepare asynchronously, playback starts once prepared
                mp?.setOnPreparedListener {
                    it.start()
                    isPreparing = false
                }
                // a failed preparation ends the check as failed, so a later check can start
                mp?.setOnErrorListener { _, _, _ ->
                    isPreparing = false
                    result.deviceTestReport.audioOutputReport.isPassed = false
                    true
                }
                mp?.prepareAsync()
                // This is marked passed as soon as async preparation is requested; the error
                // listener above clears it if the preparation fails.
                result.deviceTestReport.audioOutputReport.isPassed = true
            } catch (e: IOException) {
                isPreparing = false
                HMSLogger.e(TAG," error while playing :${e.message.toString()}")
                result.deviceTestReport.audioOutputReport.isPassed = false
            }
        }
    }

    /**
     * stops audio playback
     */
    fun stopSpeakerCheck() {
        try {
            // stop throws IllegalStateException when the player was never prepared, e.g. while it
            // still prepares; it is released all the same, and a later check may start.
            mp?.stop()
        } catch (e: IllegalStateException) {
        }
        mp?.release()
        mp = null
        isPreparing = false
    }

    private fun setConnectivityCheckValues() {
        // to reset result if startConnectivityCheck() is called again
        result = ConnectivityCheckResult()
        result.connectivityState = ConnectivityState.STARTING
        connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.STARTING)

        result.testTimestamp = System.currentTimeMillis()
    }

    /**
     * Starts connectivity by establishing a dummy Session. You can call this before the actual meeting
     * @param region Environment region
     * @param listener Callbacks to listen to all triggered events
     * @param timeInMillis Maximum time till which you want to test connectivity
     */
    fun startConnectivityCheck(
        region: String?,
        listener: ConnectivityCheckListener,
        timeInMillis: Long = 20000L
    ) {

        HMSLogger.d(TAG, "startConnectivityCheck called")

        connectivityCheckListener = listener

        setConnectivityCheckValues()

        HMSCoroutineScope.launch {
            checkConnectivityToken(region, timeInMillis)
        }

    }

    fun stopConnectivityCheck(){
        HMSLogger.d(TAG, "stopConnectivityCheck called")
        leaveConnectivityTestRoom()
    }

    private fun tearDownDiagnostic() {
        // only the timed leave, posted with this object as its token; a running mic check goes on
        handler.removeCallbacksAndMessages(this)
        connectivityCheckListener = null
        // A fresh result here means any score or state arriving after completion goes into an
        // unreported object. The delivered one stays unchanged.
        result = ConnectivityCheckResult()
        lastNetworkQualityUpdatedAt = 0L
    }

    internal fun leaveConnectivityTestRoom() {
        HMSCoroutineScope.launch {
            delegate.leave()
            HMSLogger.d(TAG, "Left diagnostic room")
            // The time between the last score update and leaving has not been counted yet. It is
            // added here before the final average is taken.
            addPendingCQSTillNow() // add last pending cqs
            // this is to prevent avg cqs not getting called in case of user stops the test
            // before it completes
            updateAverageCQSInResult()

            // Completion reports the result and then tears down, which replaces result with a
            // fresh object. Listeners must keep the object passed to onCompleted rather than
            // reading result afterwards.
            handleTestCompletion()
        }
    }

    internal fun addPendingCQSTillNow() {
        if (result.networkQualityValues.size > 0) {

                // Whole seconds since the last score update, truncated. For example, 3,700 ms
                // gives 3, so the last value is repeated three times. Anything under one second
                // adds nothing, but the timestamp below is still reset, so that fraction is
                // dropped.
                var timeDiffInSec = (System.currentTimeMillis() - lastNetworkQualityUpdatedAt) / 1000
                // repeat the last value once for every second passed since the last update
                while (timeDiffInSec > 0) {
                    // Repeating the last score once per elapsed second turns the plain average
                    // into a time-weighted one. A score that held for 10 seconds counts ten times
                    // as much as one replaced after a second.
                    result.networkQualityValues.add(result.networkQualityValues.last())
                    timeDiffInSec--
                }

            lastNetworkQualityUpdatedAt = System.currentTimeMillis()
        }
    }

    internal fun handleTestCompletion() {
        result.connectivityState = ConnectivityState.COMPLETED
        connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.COMPLETED)
        connectivityCheckListener?.onCompleted(result)
        tearDownDiagnostic()
    }

    internal fun joinConnectivityTestRoom(authToken: String, timeInMillis: Long = 20000L) {
        // The transport listener is registered before joining, so early events such as init
        // fetched and the websocket connection are recorded.
        delegate.addDiagnosticListener(transportListener)
        val config = HMSConfig("diagnostic-test", authToken, initEndpoint = initEndpoint)
        HMSCoroutineScope.launch {
            // The listener gets the timeout, so it can end the test after timeInMillis.
            delegate.join(config, ConnectivityTestUpdateListener(this@HMSDiagnostics, timeInMillis))
        }
    }
}
