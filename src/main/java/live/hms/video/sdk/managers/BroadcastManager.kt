/*
 * Turns a broadcast notice into a single chat message update. The sender must be found in the
 * store by peer id; otherwise the list stays empty and an error is logged. The recipient is built
 * from the notice: private messages target the local peer, and any role name list switches the
 * target to roles.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSMessageRecipient
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSMessageRecipientType
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.utils.HMSLogger

internal class BroadcastManager(
    override val store: SDKStore
) : IManager<HMSNotifications.OnBroadcast> {

    companion object {
        private const val TAG = "BroadcastManager"
    }

    override fun manage(params: HMSNotifications.OnBroadcast): List<SDKUpdate> {
        val list = ArrayList<SDKUpdate>()
        val sender = store.getPeerById(params.peer.peerId)?.also { sendingPeer ->


            val recipient = HMSMessageRecipient()

            if (params.private) {
                recipient.recipientType = HMSMessageRecipientType.PEER
                recipient.recipientPeer = store.localPeer
            }

            // A non-null role list overrides the private peer target, even when none of its names
            // resolve, which leaves an empty role list.
            params.roleNames?.let { roleList ->
                val hmsRoleList = ArrayList<HMSRole>()
                roleList.mapNotNull {
                    getHMSRoleFromRoleName(it)
                }.let {
                    if (it.isNotEmpty()) {
                        hmsRoleList.addAll(it)
                    }
                }
                recipient.recipientType = HMSMessageRecipientType.ROLES
                recipient.recipientRoles = hmsRoleList
            }

            list.add(SDKUpdate.Broadcast(HMSMessage(
                    message = params.info.message,
                    type = params.info.type,
                    recipient = recipient,
                    serverReceiveTime = params.timestamp,
                    sender = sendingPeer
            )))
        }

        if (sender == null) {
            HMSLogger.e(TAG, "Cannot find peer for $params, store=$store")
        }

        return list
    }

    /**
     * This searches the store's roles for an exact name match and returns null for unknown names,
     * which the caller's mapNotNull drops.
     */
    fun getHMSRoleFromRoleName(name: String): HMSRole? {
        return store.rolesMap.values.toList().find { role -> role.name == name }
    }

}
