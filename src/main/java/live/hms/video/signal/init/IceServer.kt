/*
 * Holds one ICE server entry read from JSON: its URL list and an optional username and credential,
 * which may be null.
 */
package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

internal data class IceServer(
    @SerializedName("urls")
    val urls: ArrayList<String>,

    @SerializedName("username")
    val username: String? = null,

    @SerializedName("credential")
    val credential: String? = null,
)
