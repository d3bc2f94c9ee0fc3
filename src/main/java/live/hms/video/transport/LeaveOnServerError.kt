package live.hms.video.transport

/**
 * Leave when the server reports an error.
 */
internal suspend inline fun HMSTransport.leaveOnServerError() {
    // Server errors end the session through the ordinary leave path.
    leave()
}
