/*
 * Describes one session-store key entry; SerializedName maps snake_case JSON names such as
 * change_version onto these properties for Gson.
 */
package live.hms.video.sessionstore

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * HmsSessionStore.get turns a JsonNull data value into null, and set builds one locally with
 * updatedAt 0 and no updater peer.
 */
internal data class SessionMetadataResult(
    @SerializedName("change_version")
    val changeVersion: Long,
    @SerializedName("updated_by")
    val updatedByPeerId: String?,
    @SerializedName("data")
    val data: JsonElement?,
    @SerializedName("version")
    val version: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("updated_at")
    val updatedAt: Long,
)
