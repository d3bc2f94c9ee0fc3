/*
 * Gson model of the reply after setting session metadata, giving the change version, the update
 * time and the version string.
 */
package live.hms.video.sessionstore

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class SetSessionMetadataResult(
        @SerializedName(value = "change_version") val changeVersion: Long,
        @SerializedName(value = "data") val data: JsonElement?,
        @SerializedName(value = "updated_at") val updatedAt: Long,
        @SerializedName(value = "version") val version: String,
)
