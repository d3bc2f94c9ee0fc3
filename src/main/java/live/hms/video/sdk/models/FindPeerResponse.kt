/*
 * Gson-mapped page of a peer search: the iterator id for later pages, page limit, total count, end
 * flag and peers.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class FindPeerResponse(
    @SerializedName("iterator") val iteratorId: String,
    @SerializedName("limit") val limit: Int,
    @SerializedName("total") val total: Int,
    @SerializedName("eof") val eof: Boolean,
    @SerializedName("peers") val peers: ArrayList<HMSNotifications.Peer>
)
