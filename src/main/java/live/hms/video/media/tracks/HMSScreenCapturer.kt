package live.hms.video.media.tracks

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import live.hms.video.media.capturers.HMSCapturer
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.services.HMSScreenCaptureService
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.VideoSource

/**
 * [HMSCapturer] implementation for screen share video
 */
class HMSScreenCapturer(
    private val context: Context,
    private val source: VideoSource,
    private val mediaProjectionPermissionResultData: Intent?,
    private val hmsVideoTrackSettings: HMSVideoTrackSettings,
    screenShareNotification: Notification?,
    endScreenShare: () -> Unit
) : HMSCapturer {

    companion object {
        const val TAG = "HMSScreenCapturer"
    }

    /**
     * The notification travels as an extra so the bound service can present it; it is set once
     * here and reused for every bind.
     */
    private val screenShareCaptureIntent =
        Intent(context, HMSScreenCaptureService::class.java).apply {
            putExtra("hms_screenshare_notification_extra", screenShareNotification)
        }

    private var capturerService: HMSScreenCaptureService? = null

    /** Whether [serviceConnection] is bound, from bindService until stop unbinds it. */
    private var bound = false

    private var endScreenshareJob: Job? = null

    /**
     * [ServiceConnection] with [capturerService]
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // The cast throws if the bound binder is not this service's LocalBinder, so the intent
            // must keep targeting HMSScreenCaptureService.
            capturerService = (service as HMSScreenCaptureService.LocalBinder).getService()
            capturerService?.startCapture(
                mediaProjectionPermissionResultData,
                hmsVideoTrackSettings,
                source
            )

            // listen to the [endFlow] from [HMSScreenCaptureService] and end the
            // screen share on each emission
            endScreenshareJob = HMSCoroutineScope.launch {
                capturerService?.endFlow?.collect {
                    endScreenShare()
                }
            }
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            // Called only when the service connection is lost unexpectedly; the binding stays, so
            // stop still unbinds it.
            capturerService = null
        }
    }

    /**
     * Binds to the given [screenShareCaptureIntent] and start capture in [serviceConnection.onServiceConnected]
     */
    private fun startCapturer() {
        bound = context.bindService(screenShareCaptureIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Invokes [startCapturer]
     */
    override fun start() {
        startCapturer()
    }

    /**
     * Stops screen capturer
     */
    override fun stop() {
        // Cancel first so stopping the service cannot trigger endScreenShare through endFlow.
        endScreenshareJob?.cancel()
        capturerService?.stopCapturer()
        // Unbinding also a connection that has not completed (or was lost) keeps the service from
        // connecting, and capturing, after stop.
        if (bound) context.unbindService(serviceConnection)
        bound = false
        capturerService = null
        HMSLogger.v(TAG,"destroyed from capturer")
    }

}
