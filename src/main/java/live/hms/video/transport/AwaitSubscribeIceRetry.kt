/*
 * Suspends the caller until another coroutine completes the deferred, then returns its Boolean
 * outcome.
 */
package live.hms.video.transport

import kotlinx.coroutines.CompletableDeferred

/**
 * Wait for subscribeIceRetryDeferred.
 */
private suspend inline fun HMSTransport.awaitSubscribeIceRetry(
    subscribeIceRetryDeferred: CompletableDeferred<Boolean>
): Boolean {

    return subscribeIceRetryDeferred.await()
}
