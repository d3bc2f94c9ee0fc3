/*
 * Two playlist types that Gson serializes as "dvr" and "no-dvr".
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

enum class HMSHLSPlaylistType {
    @SerializedName("dvr")
    dvr,

    @SerializedName("no-dvr")
    noDVR
}
