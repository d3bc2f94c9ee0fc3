package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope

/**
 * The early warning of a slow network during preview: unless the speed test ends first and cancels
 * it, the local peer's quality is reported as -1 after a while. It only runs when the preview
 * captures network quality.
 */
internal class SDKDelegateLowSpeedWarningCoroutine(
    private val delegate: SDKDelegate
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With the flag off, or no config set yet, the coroutine ends at once and never reports
        // -1.
        if (delegate.hmsConfig?.captureNetworkQualityInPreview == true) {
            PreviewNetworkQualityBlock(delegate)(scope)
        }
    }
}
