/*
 * Peer kinds that Gson serializes as the lowercase strings "sip" and "regular".
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

enum class HMSPeerType {
    @SerializedName("sip") SIP,
    @SerializedName("regular") REGULAR,
}
