/*
 * Typed counterpart of runNetworkOperationSafely: it runs a suspending operation and hands its
 * result to onSuccess. It routes an HMSException to onError, while other exceptions propagate to
 * the caller.
 */
package live.hms.video.interactivity

import live.hms.video.error.HMSException
import live.hms.video.sdk.HmsTypedActionResultListener

internal suspend inline fun <T : Any, reified R : Any> HmsInteractivityCenter.runTypedNetworkOperationSafely(
    param: T,
    op: suspend (param: T) -> R,
    resultListener: HmsTypedActionResultListener<R>,
) {
    try {
        val result = op(param)
        resultListener.onSuccess(result)
    } catch (error: HMSException) {
        resultListener.onError(error = error)
    }
}
