/*
 * Gson-mapped HLS status; fields stay null when their JSON key is absent.
 */
package live.hms.video.sdk.peerlist.models

import com.google.gson.annotations.SerializedName

import live.hms.video.sdk.models.HMSHlsRecordingConfig

/**
 * The JSON key config fills hlsRecordingConfig.
 */
data class Hls(@SerializedName("enabled") val enabled: Boolean?,
               @SerializedName("started_at") val startedAt: Long?,
               @SerializedName("config") val hlsRecordingConfig: HMSHlsRecordingConfig?)
