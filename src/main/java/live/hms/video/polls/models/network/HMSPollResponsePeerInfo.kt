/*
 * Gson model of the peer behind a poll response.
 */
package live.hms.video.polls.models.network

import com.google.gson.annotations.SerializedName

/**
 * Only hash is declared non-null; the three ids may be null.
 */
data class HMSPollResponsePeerInfo(
    @SerializedName("hash")
    val hash: String,

    @SerializedName("peerid")
    val peerid: String?,

    @SerializedName("userid")
    val userid: String?,

    @SerializedName("username")
    val username: String?,
)
