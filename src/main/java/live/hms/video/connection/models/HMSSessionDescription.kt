/*
 * A Gson-serializable session description holding an SDP type and its text. from() turns a native
 * WebRTC description into this form, and native() rebuilds the native one. Only the offer,
 * pranswer and answer types are modelled.
 */
package live.hms.video.connection.models

import com.google.gson.annotations.SerializedName
import live.hms.video.utils.HMSLogger
import org.webrtc.SessionDescription

public data class HMSSessionDescription(
    @SerializedName("type")
    public val type: Type,
    @SerializedName("sdp")
    public val description: String
) {
    /**
     * The SerializedName values give the lowercase strings used on the wire: "offer", "pranswer"
     * and "answer".
     */
    public enum class Type {
        @SerializedName("offer")
        OFFER,

        @SerializedName("pranswer")
        PRANSWER,

        @SerializedName("answer")
        ANSWER;
    }

    public companion object {
        private const val TAG = "HMSSessionDescription"
        public fun from(src: SessionDescription): HMSSessionDescription {
            return HMSSessionDescription(
                type = when (src.type!!) {
                    SessionDescription.Type.OFFER -> Type.OFFER
                    SessionDescription.Type.PRANSWER -> Type.PRANSWER
                    SessionDescription.Type.ANSWER -> Type.ANSWER
                    else -> HMSLogger.e(TAG, " Received unexpected SDP of type ROLLBACK")
                } as Type,
                description = src.description
            )
        }
    }

    public fun native(): SessionDescription {
        // The when covers all three enum values, so it needs no else branch.
        val type = when (type) {
            Type.OFFER -> SessionDescription.Type.OFFER
            Type.PRANSWER -> SessionDescription.Type.PRANSWER
            Type.ANSWER -> SessionDescription.Type.ANSWER
        }
        return SessionDescription(type, description)
    }
}
