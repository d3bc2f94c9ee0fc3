/*
 * Suspending block whose only action is to call the delegate's tearDownSDKDelegate.
 */
package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope

class SDKDelegateStateChangeCoroutine(
    private val delegate: SDKDelegate
) : suspend CoroutineScope.()->Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delegate.tearDownSDKDelegate()
    }
}
