// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The screen capturer: while started it delivers a black frame of the asked size to its observer
 * at the asked framerate. [stopCapture] reports the projection's end to [mediaProjectionCallback].
 */
class ScreenCapturerAndroid(
    private val mediaProjectionPermissionResultData: Intent?,
    private val mediaProjectionCallback: MediaProjection.Callback
) : VideoCapturer {
    private lateinit var thread: ScheduledExecutorService
    private var observer: CapturerObserver? = null
    private var capturing: ScheduledFuture<*>? = null

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context?, capturerObserver: CapturerObserver?) {
        thread = surfaceTextureHelper?.thread ?: Executors.newSingleThreadScheduledExecutor()
        observer = capturerObserver
    }

    @Synchronized
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        // Sends black frames and ignores the permission intent; the real capturer records the
        // screen through a MediaProjection made from it.
        val buffer = BlankI420Buffer(width, height)
        capturing = thread.scheduleAtFixedRate({
            observer?.onFrameCaptured(VideoFrame(buffer, 0, System.nanoTime()))
        }, 0, 1_000_000L / framerate, TimeUnit.MICROSECONDS)
        observer?.onCapturerStarted(true)
    }

    @Synchronized
    override fun stopCapture() {
        val running = capturing ?: return
        running.cancel(false)
        capturing = null
        observer?.onCapturerStopped()
        mediaProjectionCallback.onStop()
    }

    @Synchronized
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        if (capturing != null) {
            stopCapture()
            startCapture(width, height, framerate)
        }
    }

    override fun dispose() {
        stopCapture()
    }
}
