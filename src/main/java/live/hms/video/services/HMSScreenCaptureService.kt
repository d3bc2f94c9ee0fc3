/*
 * Captures the screen for a client in the same process: it binds, reaches the instance through
 * LocalBinder, calls startCapture with the screen capture permission result, and later calls
 * stopCapturer. Frames go through a SurfaceTextureHelper on the shared EGL context into the
 * source's capturer observer. The capturer and helper made by startCapture are kept in fields
 * until stopCapturer disposes them. A projection stopped from outside is announced on endFlow.
 */
package live.hms.video.services

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Binder
import android.os.IBinder
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.SharedEglContext
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

/**
 * Bound service that captures the screen into a [VideoSource] while it runs in the foreground
 * with the notification the binding intent carries.
 */
class HMSScreenCaptureService : Service() {

    /**
     * Handed out by onBind; a client casts the IBinder to this and calls getService to reach the
     * running instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): HMSScreenCaptureService = this@HMSScreenCaptureService
    }

    private val binder = LocalBinder()

    private var capturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * The extra buffer slot lets the non-suspending tryEmit in the projection callback succeed
     * while a collector is still busy; with no replay, a value emitted before anyone collects is
     * lost.
     */
    private val _endFlow = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

    /**
     * Emits when the screen projection ends outside the app's own stop, e.g. from the system.
     */
    val endFlow: SharedFlow<Boolean> = _endFlow

    override fun onBind(intent: Intent?): IBinder {
        // The service enters the foreground only when the binding intent carries the notification
        // extra; without it the service is bound but not in the foreground.
        intent?.getParcelableExtra<Notification>("hms_screenshare_notification_extra")?.let {
            startForeground(NOTIFICATION_ID, it)
        }
        return binder
    }

    fun startCapture(
        mediaProjectionPermissionResultData: Intent?,
        settings: HMSVideoTrackSettings,
        source: VideoSource
    ) {
        val helper = SurfaceTextureHelper.create("ScreenCaptureThread", SharedEglContext.context)
        val screenCapturer = ScreenCapturerAndroid(mediaProjectionPermissionResultData,
            object : MediaProjection.Callback() {
                override fun onStop() {
                    HMSLogger.d(TAG, "onStop: screen projection ended")
                    _endFlow.tryEmit(true)
                }
            })
        // initialize connects the helper and the source's observer and must come before
        // startCapture, which asks for frames at the resolution and maximum frame rate given in
        // settings.
        screenCapturer.initialize(helper, this, source.capturerObserver)
        screenCapturer.startCapture(settings.resolution.width, settings.resolution.height, settings.maxFrameRate)
        capturer = screenCapturer
        surfaceTextureHelper = helper
    }

    /**
     * Disposes the capturer before the helper it draws through, then leaves the foreground and
     * removes the notification. A second call finds both fields null and only repeats
     * stopForeground.
     */
    fun stopCapturer() {
        capturer?.dispose()
        capturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        private const val TAG = "HMSScreenCaptureService"
        private const val NOTIFICATION_ID = 1
    }
}
