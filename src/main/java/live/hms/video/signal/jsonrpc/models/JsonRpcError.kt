/*
 * Holds a JSON-RPC error's code and message, mapped from the JSON keys by Gson.
 */
package live.hms.video.signal.jsonrpc.models

import com.google.gson.annotations.SerializedName

data class JsonRpcError(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
)
