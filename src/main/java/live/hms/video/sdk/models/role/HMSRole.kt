package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * Role represents the role defined on dashboard, roles are auto joined when peer joins the room using token
 */
data class HMSRole(
    /** String representing role name */
    @SerializedName("name")
    val name: String,

    /** PublishParams not null if the role can publish live-streams */
    @SerializedName("publishParams")
    var publishParams: PublishParams?,

    /** SubscribeParams not null if role can consume live-streams */
    @SerializedName("subscribeParams")
    val subscribeParams: SubscribeParams?,

    /** PermissionParams representing what actions role can do in the session */
    @SerializedName("permissions")
    val permission: PermissionsParams = PermissionsParams(),

    /** Integer representing the priority of role */
    @SerializedName("priority")
    val priority: Int
)
