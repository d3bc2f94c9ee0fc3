/*
 * Holds optional server settings: a list of enabled flag names and network health data, either of
 * which may be null.
 */
package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName

internal data class ServerConfiguration(
    @SerializedName("enabledFlags")
    val enabledFlags: List<String>?,

    @SerializedName("networkHealth")
    val networkHealth: NetworkHealth?
)
