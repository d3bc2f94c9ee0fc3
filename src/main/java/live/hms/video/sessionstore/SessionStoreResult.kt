/*
 * Holds one session store entry parsed by Gson, mapping snake_case JSON fields to camelCase
 * properties.
 */
package live.hms.video.sessionstore

import com.google.gson.annotations.SerializedName

data class SessionStoreResult (
        @SerializedName(value = "change_version") val changeVersion: Long,
        @SerializedName(value = "updated_by") val updatedByPeerId: String?,
        @SerializedName(value = "data") val data: String?,
        @SerializedName(value = "version") val version: String,
        @SerializedName(value = "key") val key: String,
        @SerializedName(value = "updated_at") val updatedAt: Long
)
