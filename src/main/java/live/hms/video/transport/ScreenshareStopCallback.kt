package live.hms.video.transport

/**
 * Returns a callback to trigger screenshare stop callbacks
 */
private fun HMSTransport.screenshareStopCallback(): () -> Unit {
    // A bound reference: each call reaches the observer held at creation time.
    return observer::onStopScreenshare
}
