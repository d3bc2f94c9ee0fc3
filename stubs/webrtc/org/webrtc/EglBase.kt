// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc

/** No GL here: the context is only a token handed to [SurfaceTextureHelper.create]. */
class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}
