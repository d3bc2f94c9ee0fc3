/*
 * Applies a peer-update notification to the stored peer, emitting ROLE_CHANGED, METADATA_CHANGED
 * and NAME_CHANGED, in that order, for each value that differs from before. Nothing changes and
 * nothing is emitted if the peer is unknown or no roles are stored yet.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSPeerUpdate

class OnPeerUpdateManager(override val store: SDKStore) : IManager<HMSNotifications.Peer> {

    override fun manage(remotePeer: HMSNotifications.Peer): List<SDKUpdate> {
        val list = mutableListOf<SDKUpdate>()
        val peer = store.getPeerById(remotePeer.peerId)
        // Previous values are captured before any assignment, so each comparison sees the state
        // from before this notification.
        val previousRole = peer?.hmsRole?.name
        val newRole = remotePeer.role
        val previousName = peer?.name
        val newName = remotePeer.info.userName
        val previousMetaData = peer?.metadata
        val newMetaData = remotePeer.info.metadata
        val isValidRoleMap = peer != null && store.rolesMap?.isNotEmpty() == true
        if (isValidRoleMap) {
            // The role is reassigned even when unchanged, and a role name that is absent from the
            // roles map throws NullPointerException here.
            peer!!.hmsRole = store.rolesMap!![newRole]!!
            if (newRole != previousRole) {
                list.add(
                    SDKUpdate.Peer(
                        type = HMSPeerUpdate.ROLE_CHANGED,
                        peer = peer,
                    )
                )
            }
            // A null new metadata never clears the existing metadata.
            if (previousMetaData != newMetaData && newMetaData != null) {
                peer.metadata = newMetaData
                list.add(
                    SDKUpdate.Peer(
                        type = HMSPeerUpdate.METADATA_CHANGED,
                        peer = peer,
                    )
                )
            }

            if (previousName != newName) {
                peer.name = newName
                list.add(
                    SDKUpdate.Peer(
                        type = HMSPeerUpdate.NAME_CHANGED,
                        peer = peer,
                    )
                )
            }
        }
        return list
    }

    companion object {
        private const val TAG = "OnPeerUpdateManager"
    }
}
