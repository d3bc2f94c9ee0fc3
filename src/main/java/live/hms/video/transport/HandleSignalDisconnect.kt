/*
 * Hands a signal disconnect to the retry scheduler, tagged with its failure category and cause.
 */
package live.hms.video.transport

import live.hms.video.error.HMSException
import live.hms.video.transport.models.TransportFailureCategory

/**
 * Signal disconnect implementation
 */
internal suspend inline fun HMSTransport.handleSignalDisconnect(ex: HMSException) {
    retryScheduler.schedule(TransportFailureCategory.SignalDisconnect, ex, true, retrySignalDisconnectTask)
}
