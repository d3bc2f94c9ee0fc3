/*
 * A Gson-serializable copy of a WebRTC ICE candidate, with JSON keys fixed by the annotations.
 * from() copies a native candidate's sdp, m-line index and mid into this type, and native()
 * rebuilds the native candidate from these three fields.
 */
package live.hms.video.connection.models

import com.google.gson.annotations.SerializedName
import org.webrtc.IceCandidate

/**
 * To send candidate ice candidate arrived via onIceCandidate listener
 */
public data class HMSIceCandidate(
    @SerializedName("candidate")
    public val candidate: String,
    @SerializedName("sdpMLineIndex")
    public val sdpMLineIndex: Int,
    @SerializedName("sdpMid")
    public val sdpMid: String,
) {
    public companion object {
        public fun from(src: IceCandidate): HMSIceCandidate {
            return HMSIceCandidate(
                candidate = src.sdp,
                sdpMLineIndex = src.sdpMLineIndex,
                sdpMid = src.sdpMid
            )
        }
    }

    /**
     * Get the native `IceCandidate`
     */
    public fun native(): IceCandidate {
        // The native constructor takes its arguments in the order mid, index, sdp, which is not
        // the order of this class's fields.
        return IceCandidate(sdpMid, sdpMLineIndex, candidate)
    }
}
