/*
 * Models a JSON-RPC request envelope whose JSON key names come from the SerializedName
 * annotations, with a generic params payload.
 */
package live.hms.video.connection.subscribe.queuemanagement

import com.google.gson.annotations.SerializedName
import live.hms.video.media.streams.models.HMSDataChannelRequestParams
import live.hms.video.utils.IdHelper

/**
 * Unless the caller passes one, each instance gets a fresh id, and jsonrpc defaults to 2.0.
 */
internal data class RpcRequestWrapper<T>(

        @SerializedName("method")
        val method: String,
        @SerializedName("params")
        val params: T,
        @SerializedName("id")
        val id: String = IdHelper.makeCallSignalId(),
        @SerializedName("jsonrpc")
        val jsonRpc: String = "2.0",

)
