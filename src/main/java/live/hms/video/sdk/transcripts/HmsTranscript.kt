/*
 * A transcript segment that Gson fills from JSON keys; its peer getter resolves peerId through
 * store, which must be assigned after parsing.
 */
package live.hms.video.sdk.transcripts

import com.google.gson.annotations.SerializedName

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSPeer

data class HmsTranscript(
    @SerializedName("start")
    val start: Int,

    @SerializedName("end")
    val end: Int,

    @SerializedName("transcript")
    val transcript: String,

    @SerializedName("peer_id")
    val peerId: String,

    @SerializedName("final")
    val isFinal: Boolean
) {
    /**
     * Gson skips transient fields, so this stays unset after parsing, and reading peer before it
     * is assigned throws UninitializedPropertyAccessException.
     */
    @Transient
    internal lateinit var store: SDKStore

    /**
     * Peer associated with the peer id of the transcript if available.
     */
    val peer: HMSPeer?
        get() = store.getPeerById(peerId)
}
