/*
 * Decides whether noise cancellation can be used. The library counts as present when the model
 * asset is bundled, and permission requires two caller-supplied checks that must both return true.
 * isNoiseCancellationAvailable combines these into an AvailabilityStatus with a reason, and
 * getModelStream opens the model for loading.
 */
package live.hms.video.factories.noisecancellation

import android.content.Context
import java.io.InputStream

class NoiseCancellationStatusChecker(
    context: Context,
    private val isFlagEnabled: () -> Boolean,
    private val isEnabledFromTemplate: () -> Boolean
) {

    private val modelPath = "hms/"
    private val modelName = "100ms_noise_cancellation_model"

    // The library counts as present when its model asset is bundled
    val libraryPresent by lazy { context.resources.assets.list(modelPath)?.contains(modelName) ?: false }

    fun enabledFromDashboard() = enabledFromDashboardInternal()

    private fun enabledFromDashboardInternal(): Boolean {
        // Both lambdas run again on every call, so the result follows later changes in the flags.
        return isFlagEnabled() == true && isEnabledFromTemplate() == true
    }

    fun getModelStream(context: Context): InputStream {
        return context.resources.assets.open(modelPath + modelName)
    }

    fun isNoiseCancellationAvailable(): AvailabilityStatus {
        return if (!libraryPresent) {
            AvailabilityStatus.NotAvailable(
                "Add the import for" +
                    " live.100ms:hms-noise-cancellation-android:\$version to enable noise" +
                    " cancellation."
            )
        } else {
            val isNoiseCancellationEnabledFromDashboard = enabledFromDashboardInternal()
            if (isNoiseCancellationEnabledFromDashboard) {
                AvailabilityStatus.Available
            } else {
                AvailabilityStatus.NotAvailable("Noise Cancellation is disabled in the 100ms dashboard. " +
                    "Enable it there to turn it on.")
            }
        }
    }

    /**
     * True whenever noise cancellation is unavailable for any reason, whether the asset is missing
     * or the flags are off.
     */
    fun enableWebrtcNoiseSuppression() = this.isNoiseCancellationAvailable() != AvailabilityStatus.Available
}
