/*
 * Gson model of a peer name search reply: paging fields and raw peer entries, later wrapped by
 * PeerSearchResponse.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

internal data class PeerNameSearchResponse(
    @SerializedName("count")
    val count: Long,
    @SerializedName("offset")
    val offset: Long,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("eof")
    val eof: Boolean,
    @SerializedName("peers")
    val peers: List<SearchPeerResponse>
)
