// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The camera capturer an enumerator makes: while started it delivers a black frame of the asked
 * size to its observer at the asked framerate, on the thread of the [SurfaceTextureHelper] it was
 * initialized with.
 */
internal class CameraCapturer(
    private var cameraName: String,
    private val eventsHandler: CameraVideoCapturer.CameraEventsHandler?,
    private val enumerator: CameraEnumerator,
) : CameraVideoCapturer {
    private lateinit var thread: ScheduledExecutorService
    private var observer: CapturerObserver? = null
    private var capturing: ScheduledFuture<*>? = null
    private var width = 0
    private var height = 0
    private var framerate = 0

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context?, capturerObserver: CapturerObserver?) {
        thread = surfaceTextureHelper?.thread ?: Executors.newSingleThreadScheduledExecutor()
        observer = capturerObserver
    }

    @Synchronized
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        eventsHandler?.onCameraOpening(cameraName)
        this.width = width
        this.height = height
        this.framerate = framerate
        schedule()
        observer?.onCapturerStarted(true)
    }

    @Synchronized
    override fun stopCapture() {
        val running = capturing ?: return
        running.cancel(false)
        capturing = null
        observer?.onCapturerStopped()
        eventsHandler?.onCameraClosed()
    }

    @Synchronized
    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        this.width = width
        this.height = height
        this.framerate = framerate
        capturing?.let {
            it.cancel(false)
            schedule()
        }
    }

    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?, cameraName: String) {
        // Switches even while no capture runs, where WebRTC's camera capturer reports an error
        // when the camera is not running.
        thread.execute {
            if (cameraName in enumerator.deviceNames) {
                this.cameraName = cameraName
                switchEventsHandler?.onCameraSwitchDone(enumerator.isFrontFacing(cameraName))
            } else {
                switchEventsHandler?.onCameraSwitchError("No camera named $cameraName")
            }
        }
    }

    override fun dispose() {
        stopCapture()
    }

    private fun schedule() {
        val buffer = BlankI420Buffer(width, height)
        var first = true
        capturing = thread.scheduleAtFixedRate({
            if (first) {
                first = false
                eventsHandler?.onFirstFrameAvailable()
            }
            // Every frame carries rotation 0 and the same blank buffer, where WebRTC's real camera
            // capturer sends the device's rotation and new image data.
            observer?.onFrameCaptured(VideoFrame(buffer, 0, System.nanoTime()))
        }, 0, 1_000_000L / framerate, TimeUnit.MICROSECONDS)
    }
}
