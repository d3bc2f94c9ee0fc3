/*
 * Turns a role-change request into an HMSRoleChangeRequest update that carries the requester, the
 * suggested role and the request token.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate

class OnRoleChangeRequestManager(override val store: SDKStore) :
    IManager<HMSNotifications.OnRoleChangeRequest> {

    override fun manage(params: HMSNotifications.OnRoleChangeRequest): List<SDKUpdate> {
        val updates = mutableListOf<SDKUpdate>()
        val token = params.token
        val roleName = params.roleName
        val requestedByPeer = store.getPeerById(params.requestedByPeerId)
        val suggestedRole = store.rolesMap[roleName]
        // A role name missing from the stored roles map drops the request and returns an empty
        // list, while an unknown requester still passes through as null.
        if (suggestedRole != null) {
            val onRoleChangeRequest = SDKUpdate.HMSRoleChangeRequest(
                requestedByPeer,
                suggestedRole = suggestedRole,
                token
            )
            updates.add(onRoleChangeRequest)
        }
        return updates
    }
}
