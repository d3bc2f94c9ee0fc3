/*
 * Contract supplying an optional WebRTC audio processing factory plus a runtime on/off switch.
 */
package live.hms.video.factories.noisecancellation

import org.webrtc.AudioProcessingFactory

interface NoiseCancellation {
    val ncLogTag: String get() = "HmsNoiseCancellation"

    fun getAudioProcessingFactory(enabled: Boolean): AudioProcessingFactory?

    var noiseCancellationEnabled: Boolean
}
