package live.hms.video.signal.jsonrpc.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Response has to be of the format below:
 *
 * {
 *   "jsonrpc": "2.0",
 *   "result": 19,
 *   "id": 1
 * }
 * or
 * {
 *   "jsonrpc": "2.0",
 *   "error": {
 *     "code": -32601,
 *     "message": "Method not found"
 *   },
 *   "id": "1"
 * }
 */
data class JsonRpcResponse(
    @SerializedName("id") val id: String,
    @SerializedName("result") val result: JsonElement,
    @SerializedName("error") val error: JsonRpcError
) {
    /**
     * Declared in the body, so it is not part of equals, hashCode or copy; it is always "2.0".
     */
    @SerializedName("jsonrpc")
    val version: String = "2.0"
}
