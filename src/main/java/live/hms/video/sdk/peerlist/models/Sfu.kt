/*
 * Gson-mapped sfu status with no stopped_at field, unlike Browser; both fields are nullable.
 */
package live.hms.video.sdk.peerlist.models

import com.google.gson.annotations.SerializedName

data class Sfu(@SerializedName("enabled") val enabled: Boolean?,
               @SerializedName("started_at") val startedAt: Long?)
