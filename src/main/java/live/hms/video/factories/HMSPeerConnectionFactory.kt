package live.hms.video.factories

import android.content.Context
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.utils.HMSLogger
import org.webrtc.AudioProcessingFactory
import org.webrtc.PeerConnectionFactory

/**
 * Holds the one native [PeerConnectionFactory] of the process: the peer connections, local
 * streams, sources and tracks are all made through [factory].
 */
object HMSPeerConnectionFactory {
    private const val TAG = "HMSPeerConnectionFactory"

    /**
     * Reading it before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var factory: PeerConnectionFactory
        private set

    /** The audio processing (the loaded noise cancellation) the factory is made with. */
    internal var audioProcessingFactory: AudioProcessingFactory? = null

    /**
     * Makes the factory on the first call; later calls (each transport calls it) keep it, so
     * tracks and connections made earlier stay on the same engine.
     */
    @Synchronized
    fun initialize(context: Context, trackSettings: HMSTrackSettings, analytics: AnalyticsEventsService) {
        // Only the first call counts. A later change to audioProcessingFactory or to the settings
        // does not reach the existing factory.
        if (this::factory.isInitialized) return
        HMSLogger.d(TAG, "initialize: trackSettings=${trackSettings.toAnalyticsProperties()}")
        // audioProcessingFactory is read here once, so it has to be set before the first
        // initialize.
        factory = PeerConnectionFactory.builder().setAudioProcessingFactory(audioProcessingFactory).createPeerConnectionFactory()
    }
}
