package live.hms.video.media.capturers

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import live.hms.video.factories.HMSPeerConnectionFactory
import live.hms.video.sdk.models.enums.AudioMixingMode
import live.hms.video.services.HMSScreenCaptureService
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger

internal class HMSAudioCapturer(
    private val context: Context,
    private val hmsPeerConnectionFactory: HMSPeerConnectionFactory,
    private val audioMixingMode: AudioMixingMode,
    private val mediaProjectionPermissionResultData: Intent?,
    screenShareNotification: Notification?,
    endAudioShare: () -> Unit,
): HMSCapturer {

    private var capturerService: HMSScreenCaptureService? = null
    private val audioShareCaptureIntent = Intent(
        context,
        HMSScreenCaptureService::class.java
    ).apply {
        // The notification travels in the bind intent so the service can show it while sharing.
        putExtra("hms_screenshare_notification_extra", screenShareNotification)
    }

    private var endAudioshareJob: Job? = null

    /** Whether [serviceConnection] is bound, from bindService until stop unbinds it. */
    private var bound = false

    private val serviceConnection = object : ServiceConnection {

        @RequiresApi(Build.VERSION_CODES.Q)
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast assumes the service runs in this process; a binder from any other service
            // fails here with ClassCastException.
            capturerService = (service as HMSScreenCaptureService.LocalBinder).service
            capturerService?.startAudioSharing(
                mediaProjectionPermissionResultData,
                hmsPeerConnectionFactory,
                audioMixingMode
            )

            /**
             * End audio share when the capturer service signals the end
             */
            endAudioshareJob = HMSCoroutineScope.launch {
                capturerService?.endFlow?.collect(object : FlowCollector<Boolean> {
                    override suspend fun emit(value: Boolean) {
                        // Every emission ends the share, whatever its Boolean value.
                        endAudioShare()
                    }
                })
            }

        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the reference is dropped here; the collector job keeps running and the binding
            // stays until stop ends them.
            capturerService = null
        }

    }

    override fun start() {
        // BIND_AUTO_CREATE starts the service if needed; capture begins only in
        // onServiceConnected, not when this returns.
        bound = context.bindService(
            audioShareCaptureIntent,
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun stop() {
        // Cancel the end-signal collector first so stopping the capture cannot fire endAudioShare
        // again during teardown.
        endAudioshareJob?.cancel()
        capturerService?.stopAudioCaptuer()
        // Unbinding whenever bindService succeeded, also before the service connects or after it
        // was lost, keeps it from connecting and capturing after stop; a connection that was never
        // bound is not passed to unbindService, which throws for it.
        if (bound) context.unbindService(serviceConnection)
        bound = false
        capturerService = null
        HMSLogger.v("HMSScreenCapturer", "destroyed from capturer")
    }

    companion object {
        internal const val TAG = "HMSAudioCapturer"
    }


}
