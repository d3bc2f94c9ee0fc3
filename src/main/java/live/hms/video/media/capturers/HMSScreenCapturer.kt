package live.hms.video.media.capturers

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import org.webrtc.VideoSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.services.HMSScreenCaptureService
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

class HMSScreenCapturer(
    private val context: Context,
    private val source: VideoSource,
    private val mediaProjectionPermissionResultData: Intent?,
    private val hmsVideoTrackSettings: HMSVideoTrackSettings,
    screenShareNotification: Notification?,
    endScreenShare: () -> Unit,
) : HMSCapturer {

    /**
     * The notification travels to the capture service as an intent extra under this key; the
     * service reads it from the binding intent.
     */
    private val screenShareCaptureIntent = Intent(
        context,
        HMSScreenCaptureService::class.java,
    ).apply { putExtra("hms_screenshare_notification_extra", screenShareNotification) }

    var capturerService: HMSScreenCaptureService? = null
    private var endScreenshareJob: Job? = null

    /** Whether [serviceConnection] is bound, from bindService until stop unbinds it. */
    private var bound = false

    private fun startCapturer() {
        bound = context.bindService(screenShareCaptureIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Capture starts only once the bind completes, so start() returns before frames flow.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as HMSScreenCaptureService.LocalBinder
            capturerService = binder.getService()
            capturerService?.startScreenCapture(mediaProjectionPermissionResultData, hmsVideoTrackSettings, source)
            // Every service end-of-capture signal calls endScreenShare; stop() cancels this
            // collector first so its own teardown does not report back.
            endScreenshareJob = HMSCoroutineScope.launch {
                capturerService?.endFlow?.collect {
                    endScreenShare()
                }
            }
        }

        // Called only when the service process dies unexpectedly, not on unbindService, so the job
        // and the binding are left for stop() to end.
        override fun onServiceDisconnected(name: ComponentName?) {
            capturerService = null
        }
    }

    override fun start() {
        startCapturer()
    }

    override fun stop() {
        endScreenshareJob?.cancel()
        capturerService?.stopScreenCapturer()
        // Unbinding also a connection that has not completed (or was lost) keeps the service from
        // connecting, and capturing, after stop.
        if (bound) context.unbindService(serviceConnection)
        bound = false

        capturerService = null

        HMSLogger.v(TAG, "destroyed from capturer")
    }

    override fun dispose() {
        super.dispose()
    }

    companion object {
        const val TAG = "HMSScreenCapturer"
    }
}
