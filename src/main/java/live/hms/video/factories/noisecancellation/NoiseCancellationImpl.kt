/*
 * Wraps an initialised KrispAudioProcessingImpl, returns it as the audio processing factory and
 * gates its enable switch on the dashboard check.
 */
package live.hms.video.factories.noisecancellation

import android.util.Log
import org.webrtc.AudioProcessingFactory
import org.webrtc.KrispAudioProcessingImpl

class NoiseCancellationImpl(private val krisp:
                            KrispAudioProcessingImpl, private val isNoiseCancellationFlagEnabled: () -> Boolean) : NoiseCancellation {
    override fun getAudioProcessingFactory(enabled: Boolean) : AudioProcessingFactory {
        Log.d(ncLogTag, "Noise Cancellation Loaded!, initial state $enabled, dashboard ${isNoiseCancellationFlagEnabled()}")
        noiseCancellationEnabled = enabled
        return krisp
    }

    override var noiseCancellationEnabled: Boolean
        get() = krisp.IsEnabled()
        set(value) {
            // Processing turns on only when the caller asks for it and the check passes. For
            // example, setting true while the check returns false disables it.
            krisp.Enable(value && isNoiseCancellationFlagEnabled.invoke())
        }
}
