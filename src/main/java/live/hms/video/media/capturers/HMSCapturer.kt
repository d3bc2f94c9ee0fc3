/*
 * Defines the start, stop and dispose contract for capturers; dispose defaults to nothing.
 */
package live.hms.video.media.capturers

interface HMSCapturer {
    fun start()
    fun stop()
    fun dispose() {}
}
