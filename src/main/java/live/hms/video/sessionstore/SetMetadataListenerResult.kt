/*
 * Gson model of a metadata listener reply, carrying a total count and a version.
 */
package live.hms.video.sessionstore

import com.google.gson.annotations.SerializedName

data class SetMetadataListenerResult(
        @SerializedName(value = "total") val total: Int,
        @SerializedName(value = "version") val version: String,
)
