// Stand-in for the native WebRTC engine, written from this SDK's callers (not the engine's source).
package org.webrtc.voiceengine

/** The stand-in processes no audio, so these switches change nothing. */
object WebRtcAudioUtils {
    @JvmStatic
    fun setWebRtcBasedAcousticEchoCanceler(enable: Boolean) {}

    @JvmStatic
    fun setWebRtcBasedAutomaticGainControl(enable: Boolean) {}

    @JvmStatic
    fun setWebRtcBasedNoiseSuppressor(enable: Boolean) {}
}
