/*
 * Gson model pairing one peer with one question answer.
 */
package live.hms.video.polls.models.network

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "final" fills finalAnswer.
 */
data class SingleResponse(
    @SerializedName("peer")
    val peer: HMSPollResponsePeerInfo,

    @SerializedName("final")
    val finalAnswer: Boolean,

    @SerializedName("response")
    val response: HMSPollQuestionResponse
)
