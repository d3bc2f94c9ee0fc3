/*
 * Sets the local peer's network quality to -1 after a three-second wait and reports it to any
 * preview listener on the main dispatcher.
 */
package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.connection.stats.quality.HMSNetworkQuality
import live.hms.video.sdk.models.enums.HMSPeerUpdate

internal class PreviewNetworkQualityBlock(private val delegate : SDKDelegate) {
    suspend operator fun invoke(scope: CoroutineScope) {
        /**
         *   After 3 seconds, set the local peer's network quality to -1 and notify the preview listener.
         */
        delay(3000)
        // With no local peer by then, nothing is set or reported.
        val localPeer = delegate.store.localPeer ?: return
        localPeer.networkQuality = HMSNetworkQuality(-1)
        // The listener is read only when this coroutine runs, so one cleared meanwhile gets no
        // update.
        scope.launch(Dispatchers.Main) {
            delegate.hmsPreviewListener?.onPeerUpdate(
                HMSPeerUpdate.NETWORK_QUALITY_UPDATED,
                localPeer
            )
        }
    }
}
