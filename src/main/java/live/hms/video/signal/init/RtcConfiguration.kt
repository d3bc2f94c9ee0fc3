/*
 * Wraps the ICE server list read from the ice_servers JSON field.
 */
package live.hms.video.signal.init

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

internal data class RtcConfiguration(
    @SerializedName("ice_servers")
    val iceServers: ArrayList<IceServer>
)
