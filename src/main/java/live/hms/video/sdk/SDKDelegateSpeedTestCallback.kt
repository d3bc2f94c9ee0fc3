package live.hms.video.sdk

/**
 * Called when the preview speed test has its measurement: the low-speed warning is no longer needed.
 */
internal class SDKDelegateSpeedTestCallback(private val delegate: SDKDelegate) : () -> Unit {
    override fun invoke() {
        // Holds no state of its own. The warning to cancel is reached through the delegate.
        CancelLowSpeedWarning(delegate)()
    }
}
