package live.hms.video.utils

import live.hms.video.error.HMSException

/**
 * A permission HMSPermissionsChecker checks, with the error it throws when the permission is
 * missing.
 */
internal data class CheckedPermissions(
    val permission: String,
    val errorToThrow: HMSException
)
