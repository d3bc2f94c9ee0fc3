// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/** Owns the named thread that a camera capturer delivers its frames on. */
class SurfaceTextureHelper private constructor(threadName: String) {
    internal val thread: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, threadName).apply { isDaemon = true }
    }

    fun dispose() {
        thread.shutdownNow()
    }

    companion object {
        /**
         * Ignores sharedContext; WebRTC shares that EGL context.
         */
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper =
            SurfaceTextureHelper(threadName)
    }
}
