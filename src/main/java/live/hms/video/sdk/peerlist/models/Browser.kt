/*
 * Gson-mapped browser status; every field is nullable, so an absent JSON key yields null.
 */
package live.hms.video.sdk.peerlist.models

import com.google.gson.annotations.SerializedName

data class Browser(@SerializedName("enabled") val enabled: Boolean?,
                   @SerializedName("started_at") val startedAt: Long?,
                   @SerializedName("stopped_at") val stoppedAt: Long?)
