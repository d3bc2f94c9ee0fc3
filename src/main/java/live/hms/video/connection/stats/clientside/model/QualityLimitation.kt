/*
 * Quality-limitation totals, which Gson writes under the bandwidth_sec and cpu_sec keys.
 */
package live.hms.video.connection.stats.clientside.model

import com.google.gson.annotations.SerializedName

data class QualityLimitation(
    @SerializedName("bandwidth_sec")
    val bandwidthMs: Float,
    @SerializedName("cpu_sec")
    val cpuMs: Float
)
