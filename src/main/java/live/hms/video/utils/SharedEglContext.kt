/*
 * Holds one EGL base, created on first use, and exposes its context.
 */
package live.hms.video.utils

import org.webrtc.EglBase

object SharedEglContext {
    private val base = EglBase.create()
    val context = base.eglBaseContext
}
