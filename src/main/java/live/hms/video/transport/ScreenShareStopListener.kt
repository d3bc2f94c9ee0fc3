package live.hms.video.transport

/**
 * Called by the screen capturer when the screen share ends outside the SDK.
 */
internal class ScreenShareStopListener(private val observer: ITransportObserver) : () -> Unit {
    override fun invoke() {
        // Nothing is stopped here. This only tells the observer.
        observer.onStopScreenshare()
    }
}
