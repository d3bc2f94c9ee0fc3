// Stand-in for the native WebRTC engine's noise-suppression module, written from this SDK's
// callers (not the module's source). It processes no audio: it keeps its model and enabled state.
package org.webrtc

class KrispAudioProcessingImpl : AudioProcessingFactory {
    private var model: ByteArray? = null

    @Volatile
    private var enabled = false

    fun InitWithData(model: ByteArray, config: String) {
        this.model = model
    }

    fun Enable(enable: Boolean) {
        enabled = enable
    }

    fun IsEnabled(): Boolean = enabled
}
