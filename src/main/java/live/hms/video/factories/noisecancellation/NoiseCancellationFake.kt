/*
 * Inert implementation returned when native noise cancellation is not loaded: it gives no audio
 * processing factory and logs the two flags to explain why.
 */
package live.hms.video.factories.noisecancellation

import android.util.Log
import org.webrtc.AudioProcessingFactory

class NoiseCancellationFake(
    val libraryPresent: Boolean,
    val enabledFromDashboard: Boolean
) : NoiseCancellation {

    override fun getAudioProcessingFactory(enabled: Boolean): AudioProcessingFactory? {
        Log.w(
            ncLogTag,
            "Noise Cancellation not loaded. Library added: $libraryPresent, " +
                "Enabled from dashboard $enabledFromDashboard"
        )
        return null
    }

    /**
     * Always reads false. Writes are only logged, so the switch never changes.
     */
    override var noiseCancellationEnabled: Boolean
        get() = false
        set(value) {
            Log.w(
                ncLogTag, "Ignored because noise cancellation is disabled"
            )
        }
}
