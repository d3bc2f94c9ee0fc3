package live.hms.video.signal.jsonrpc.models

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import live.hms.video.signal.HMSSignalMethod
import live.hms.video.utils.toJson
import live.hms.video.utils.toJsonObject

/**
 * jsonrpc Request of format
 * {
 *   "method": "subtract",
 *   "params": {
 *     "subtrahend": 23,
 *     "minuend": 42
 *   },
 *   "jsonrpc": "2.0",
 *   "id": 1
 *  }
 */
data class JsonRpcRequest internal constructor(
    @SerializedName("id")
    val id: String,
    @SerializedName("method")
    val method: String,
    @SerializedName("params")
    val params: HMSParams
) {

    /**
     * Builds a request with a blank id, which toJson leaves out of the output, so the message goes
     * as a notification.
     */
    internal constructor(method: HMSSignalMethod, params: HMSParams) : this("", method.toString(), params)

    internal constructor(id: String, method: HMSSignalMethod, params: HMSParams) : this(id, method.toString(), params)

    @SerializedName("jsonrpc")
    val version: String = "2.0"

    companion object {
        /**
         * Method which will return a jsonrpc string representation
         * for a method call.
         *
         * @param method The RPC method to be called
         * @param params The JsonElement containing the params for the method
         * @return A String representation of the jsonrpc formatted request
         */
        fun make(method: String, params: JsonElement): String {
            // No "id" is written, so every message built here is a notification that gets no
            // response.
            val json = JsonObject()
            json.addProperty("method", method)
            json.add("params", params)
            json.addProperty("jsonrpc", "2.0")
            return toJson(json)
        }
    }

    fun toJson(): String {
        val json = JsonObject()
        // A blank id is dropped rather than sent as "", so notifications carry no "id" key.
        if (this.id.isNotBlank()) {
            json.addProperty("id", this.id)
        }
        json.addProperty("method", this.method)
        // Params are turned into a JSON object before being added, so they serialize as a nested
        // object, not a string.
        json.add("params", toJsonObject(this.params))
        json.addProperty("jsonrpc", "2.0")
        return toJson(json)
    }
}
