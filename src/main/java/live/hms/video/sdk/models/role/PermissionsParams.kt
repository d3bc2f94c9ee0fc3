package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * Every flag defaults to false, so a permission missing from the server's role data is denied. A
 * role with no permissions block gets this all-false instance through the default value in the
 * role.
 */
data class PermissionsParams (

    /** Allow the peer to end the room */
    @SerializedName("endRoom")
    val endRoom: Boolean = false,

    /** Allow the peer to remove other peers from the room */
    @SerializedName("removeOthers")
    val removeOthers: Boolean = false,

    /** Allow the peer to unmute other peers */
    @SerializedName("unmute")
    val unmute: Boolean = false,

    /** Allow the peer to mute other peers */
    @SerializedName("mute")
    val mute: Boolean = false,

    /** Allow the peer to change the role of other peers */
    @SerializedName("changeRole")
    val changeRole: Boolean = false,

    /**
     * Allows a peer to forcibly change the role of another peer. This even includes the
     * current peer who will be forced to go back to preview for the new role selected.
     * Only used in-case where a role's published source is different from another role's
     * published source.
     */
    @SerializedName("changeRoleForce")
    val changeRoleForce: Boolean = false,

    /** Allow the peer to receive updates related to Recording */
    @SerializedName("recording")
    val recording: Boolean = false,

    /** Allow the peer to receive updates related to Streaming */
    @SerializedName("streaming")
    val streaming: Boolean = false
)
