package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

/**
 * Error body of a failed token or layout request; the message is null when the server sends none.
 */
data class ErrorTokenResult(
    @SerializedName("message")
    val errorMessage: String?,
)
