package live.hms.video.database.entity

import com.google.gson.annotations.SerializedName

/**
 * An analytics event as it is sent over REST and kept in the offline store. The token authorises
 * the send and is kept out of the JSON body.
 */
data class AnalyticsEntityModel(
    @SerializedName("timestamp")
    val timestamp: Long,
    @SerializedName("event_id")
    val uniqueId: String,
    @SerializedName("device_id")
    var deviceId: String,
    @SerializedName("event")
    val eventName: String,
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("peer_id")
    val peerId: String,
    @SerializedName("payload")
    val payload: HashMap<String, Any>,
    @Transient
    val token: String,
    @SerializedName("agent")
    var agent: String? = null
)
