/*
 * Holds a websocket URL read from the JSON key websocket_url, defaulting to empty.
 */
package live.hms.video.database.entity

import com.google.gson.annotations.SerializedName

data class AnalyticsCluster(
    @SerializedName("websocket_url")
    var websocketUrl: String = ""
)
