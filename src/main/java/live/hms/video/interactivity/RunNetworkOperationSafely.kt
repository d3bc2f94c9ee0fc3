/*
 * Runs a suspending operation with one parameter and reports onSuccess after it returns or onError
 * for an HMSException, while any other exception propagates.
 */
package live.hms.video.interactivity

import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener

internal suspend inline fun <T : Any> HmsInteractivityCenter.runNetworkOperationSafely(
    param: T,
    op: suspend (param: T) -> Unit,
    resultListener: HMSActionResultListener,
) {
    try {
        op(param)
        resultListener.onSuccess()
    } catch (error: HMSException) {
        resultListener.onError(error = error)
    }
}
