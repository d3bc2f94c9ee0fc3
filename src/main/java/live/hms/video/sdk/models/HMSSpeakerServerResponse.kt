/*
 * Gson maps a server speaker entry's snake_case fields onto this class, and toHmsSpeaker turns it
 * into an HMSSpeaker bound to the given store.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

import live.hms.video.sdk.SDKStore

data class HMSSpeakerServerResponse(
    @SerializedName("peer_id")
    val peerId: String,
    @SerializedName("track_id")
    val trackId: String,
    @SerializedName("level")
    val level: Int
) {

    internal fun toHmsSpeaker(sdkStore: SDKStore): HMSSpeaker {
        return HMSSpeaker(peerId = this.peerId, trackId = this.trackId, level = this.level, sdkStore = sdkStore)
    }
}
