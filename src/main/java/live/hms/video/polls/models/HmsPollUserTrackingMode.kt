/*
 * Poll tracking modes; Gson maps each to and from its lowercase name.
 */
package live.hms.video.polls.models

import com.google.gson.annotations.SerializedName

enum class HmsPollUserTrackingMode {
    @SerializedName("userid")
    USER_ID,

    @SerializedName("peerid")
    PEER_ID,

    @SerializedName("username")
    USERNAME;
}
