/*
 * Holds one recording state, which Gson reads from a JSON "state" field.
 */
package live.hms.video.sdk.peerlist.models

import com.google.gson.annotations.SerializedName

data class HMSRecordingStateListEntry(
        @SerializedName("state")
        val state: HMSRecordingStates
)
