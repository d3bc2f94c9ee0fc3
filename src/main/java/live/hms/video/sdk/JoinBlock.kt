package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.sdk.featureflags.Features
import live.hms.video.sdk.models.EVENT_TYPE
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.enums.RetrySchedulerState
import live.hms.video.transport.models.TransportState
import live.hms.video.utils.HMSLogger

/**
 * Runs the join sequence for a local peer; any HMSException from a step is reported to the
 * listener instead of being thrown.
 */
internal class JoinBlock (
    private val delegate: SDKDelegate,
    private val config: HMSConfig,
    private val peer: HMSLocalPeer,
    private val hmsUpdateListener: HMSUpdateListener
) {
     suspend operator fun invoke() {
        try {

            // Connect the transport if it is not already connected.
            if (delegate.transportState != TransportState.Connected) {
                // The result is kept on the delegate so the feature-flag step below can read it;
                // if the transport was already connected, the earlier init config is reused.
                delegate.initConfig = delegate.transportLayer.connect(
                    config.authtoken,
                    config.initEndpoint,
                    peer.peerID,
                    RetrySchedulerState.JOINED,
                    delegate.performanceMeasurement
                )
            }

            // Initialize feature flags in the store from the init config.
            delegate.store.setFeatureFlags(delegate.initConfig?.serverConfiguration?.enabledFlags)

            // Join the room.
            delegate.transportLayer.join(
                config.authtoken,
                peer.peerID,
                config.userName,
                config.metadata,
                delegate.store.featureFlags?.isFeatureEnabled(Features.SERVER_SIDE_SUBSCRIBE_DEGRADATION) == true,
                config.initEndpoint
            )

            // Set only after the server join returns, so the observers and publishing below run
            // only for a joined peer.
            delegate.hasJoined = true
            delegate.networkObserverUseCase.startNetworkObserver()
            delegate.rtcStatsObserverUseCase.startStatsObserver()
            // Preview callbacks stop once the peer has joined.
            delegate.hmsPreviewListener = null

            // Publish local tracks.
            delegate.publishLocalTracks(peer)

            // Start the audio manager and listen for audio device changes.
            delegate.hmsAudioManager.start(
                { bluetoothError ->
                    hmsUpdateListener.onError(
                        ErrorFactory.BluetoothError(
                            bluetoothError
                        )
                    )
                },
                { audioDevice, availableAudioDevice ->
                    HMSLogger.d(
                        "SDKDelegate",
                        "onAudioManagerDevicesChanged: $availableAudioDevice, selected: $audioDevice"
                    )
                }
            )

            // Start inconsistency detector.
            delegate.inconsistencyDetector.start(true)

            // The returned flow is collected in a fresh scope on the default dispatcher; the
            // delegate keeps the job so the teardown at leave cancels it.
            delegate.phoneCallMuting = delegate.muteOnPhoneCallManager.phoneCallMutingFlow(
                delegate::fireUpdates
            ).launchIn(CoroutineScope(Dispatchers.Default))
        } catch (ex: HMSException) {
            // Undoes the joined flag if the failure came after it was set, ends the join
            // measurement as failed, reports the error and clears the room.
            delegate.hasJoined = false
            delegate.performanceMeasurement.end(EVENT_TYPE.JOIN_CALL).flushJoin(false)
            hmsUpdateListener.onError(ex)
            delegate.store.setRoom(null)
        }
    }
}
