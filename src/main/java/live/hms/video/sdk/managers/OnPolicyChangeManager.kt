/*
 * Applies a policy-change notification by replacing the stored roles map, local role and subscribe
 * degradation parameters, and by setting the local peer's role. ROLE_CHANGED is emitted only when
 * a roles map was already stored and the role name differs, so a first policy emits nothing.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.role.SubscribeDegradationParams

class OnPolicyChangeManager(override val store: SDKStore) : IManager<HMSNotifications.PolicyChange> {

    override fun manage(params: HMSNotifications.PolicyChange): List<SDKUpdate> {
        val list = mutableListOf<SDKUpdate>()
        if(store.rolesMap.isNotEmpty()) {
            val previousRole = store.role
            val newRole = params.rolesMap[params.roleName]
            // A role name missing from the new map gives null, which differs from a named previous
            // role, so the !! below throws when a local peer exists.
            if (newRole?.name != previousRole?.name) {
                store.localPeer?.let {
                    it.hmsRole = newRole!!
                    list.add(
                        SDKUpdate.Peer(
                            type = HMSPeerUpdate.ROLE_CHANGED,
                            peer = it,
                        )
                    )
                }
            }
        }
        store.role = params.rolesMap[params.roleName]
        store.rolesMap = params.rolesMap
        store.role?.let{ store.localPeer?.hmsRole = it }
        // Taken from the new local role's subscribe params, and null when either is absent.
        store.subscribeDegradationParams = getSubscribeDegradationParam(params, store.role)
        return list
    }

    companion object {
        const val TAG = "OnPolicyChangeManager"
    }

    private fun getSubscribeDegradationParam(
        params: HMSNotifications.PolicyChange,
        localPeerRole: HMSRole?
    ): SubscribeDegradationParams? {
        return localPeerRole?.subscribeParams?.subscribeDegradationParam
    }
}
