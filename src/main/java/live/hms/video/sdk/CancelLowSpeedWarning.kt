/*
 * Callable that cancels the delegate's pending low-speed preview warning, if any.
 */
package live.hms.video.sdk

internal class CancelLowSpeedWarning(private val delegate: SDKDelegate) : () -> Unit {
    override fun invoke() {
        delegate.lowSpeedDuringPreviewEarlyWarning?.cancel()
    }
}
