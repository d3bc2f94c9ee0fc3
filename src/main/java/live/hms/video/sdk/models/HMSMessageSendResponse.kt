/*
 * Gson-mapped send reply holding a timestamp and a nullable message id, which defaults to empty.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

data class HMSMessageSendResponse(
    @SerializedName("timestamp")
    val timestamp: Long,
    @SerializedName("message_id")
    val messageId: String? = ""
)
