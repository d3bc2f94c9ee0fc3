/*
 * Gson model of one peer search entry, which can be turned into a local or remote HMSPeer using
 * the SDK store.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

import live.hms.video.sdk.SDKStore

internal data class SearchPeerResponse(
    @SerializedName("peer_id")
    val peerId: String?,
    @SerializedName("role")
    val role: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("type")
    val type: HMSPeerType?
) {
    fun toPeer(store: SDKStore): HMSPeer? {
        peerId ?: return null

        // An id that matches the local peer reuses the store's local peer instead of building a
        // remote one.
        return if (peerId == store.localPeerId) {
            store.localPeer as HMSPeer
        } else {
            val roleType = store.rolesMap[role] ?: return null
            // The search gives no user id.
            HMSRemotePeer(
                peerId, "", name, roleType
            )
        }
    }
}
