/*
 * Sends a role change request for a peer through the transport and reports success, or any
 * HMSException, to the action listener.
 */
package live.hms.video.sdk

import kotlinx.coroutines.CoroutineScope

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.role.HMSRole

class SDKDelegateRoleChangeCoroutine(
    private val forPeer: HMSPeer,
    private val delegate: SDKDelegate,
    private val toRole: HMSRole,
    private val force: Boolean,
    private val hmsActionResultListener: HMSActionResultListener
):suspend CoroutineScope.()->Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The local peer's change is always sent with force true, whatever the caller passed;
            // only remote peers use the force flag.
            if (forPeer.isLocal) {
                delegate.transportLayer.roleChangeRequest(forPeer.peerID, toRole.name, true)
            } else {
                delegate.transportLayer.roleChangeRequest(forPeer.peerID, toRole.name, force)
            }

            hmsActionResultListener.onSuccess()
        } catch (e: HMSException) {
            hmsActionResultListener.onError(e)
        }
    }
}
