package live.hms.video.sdk.models.role

/**
 * Class to identify different whiteboard permissions.
 * @property admin permission if admin is set: true, Permission to manage whiteboard.
 * @property read permission if read is set: true, Permission to read whiteboard.
 * @property write permission if write is set: true, Permission to draw on whiteboard.
 */
data class HMSWhiteBoardPermission(
    var admin: Boolean,
    var read: Boolean,
    var write: Boolean,
)
