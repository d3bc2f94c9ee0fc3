/*
 * Chooses which NoiseCancellation to return. When the checker finds the model asset bundled, it
 * reads the model, initialises a KrispAudioProcessingImpl with it and wraps that in
 * NoiseCancellationImpl. If the asset is missing, or any loading step throws, it returns
 * NoiseCancellationFake holding the two flags for its warnings.
 */
package live.hms.video.factories.noisecancellation

import android.content.Context
import android.util.Log
import org.webrtc.KrispAudioProcessingImpl
import java.io.InputStream

internal class NoiseCancellationFactoryImpl(private val noiseCancellationStatusChecker: NoiseCancellationStatusChecker): NoiseCancellationFactory {

    override fun jniLoad(context: Context): NoiseCancellation {
        val present = noiseCancellationStatusChecker.libraryPresent
        // This value is used only for logging and the fallback. The real implementation gets a
        // function reference instead, so the flags are checked again on each toggle.
        val enabledFromDashboard = noiseCancellationStatusChecker.enabledFromDashboard()
        Log.d("KrispLoading", "Present: Library $present, Dashboard $enabledFromDashboard ")
        // If Import for 100ms noise suppression is present in build.gradle
        return if (present) {
            var stream: InputStream? = null
            try {
                stream = noiseCancellationStatusChecker.getModelStream(context)
                // The whole model is read into memory before init, and the stream is closed in
                // finally whether loading succeeds or throws.
                val model = stream.readBytes()
                val config = "libkrisp-audio-sdk.so"
                val krisp: KrispAudioProcessingImpl = KrispAudioProcessingImpl()

                krisp.InitWithData(model, config)
                NoiseCancellationImpl(krisp, noiseCancellationStatusChecker::enabledFromDashboard)
            } catch (e: Exception) {
                // The cause is logged, and the fallback reports the flags as they are.
                Log.e("KrispLoading", "Noise cancellation failed to load", e)
                NoiseCancellationFake(
                    libraryPresent = present,
                    enabledFromDashboard = enabledFromDashboard
                )
            } finally {
                stream?.close()
            }
        } else {
            NoiseCancellationFake(
                libraryPresent = present,
                enabledFromDashboard = enabledFromDashboard
            )
        }
    }

}
