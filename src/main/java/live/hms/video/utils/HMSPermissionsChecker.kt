/*
 * Checks at runtime that the microphone or camera permission is granted, and throws a preset
 * non-terminal CantAccessCaptureDevice error naming the device when it is not.
 */
package live.hms.video.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.PermissionChecker
import live.hms.video.error.ErrorFactory

class HMSPermissionsChecker() {

    /**
     * Check for errors and throw them if they exist.
     */
    fun checkPermissionAndThrowError(context: Context, permission: String) {
        // Only RECORD_AUDIO and CAMERA are listed; any other permission string makes !! throw a
        // NullPointerException before any check.
        val checkedPermission = checkedPermissions.firstOrNull { it.permission == permission }!!

        val granted =
            PermissionChecker.checkSelfPermission(context, checkedPermission.permission) == PackageManager.PERMISSION_GRANTED

        if (!granted) {
            throw checkedPermission.errorToThrow
        }
    }

    /**
     * Each error instance is created once per checker, and that same object is thrown on every
     * failed check.
     */
    private val checkedPermissions = listOf(
        CheckedPermissions(
            Manifest.permission.RECORD_AUDIO,
            ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                ErrorFactory.Action.TRACK, "microphone", "RECORD_AUDIO permission not received.",
                isTerminal = false
            )
        ),
        CheckedPermissions(
            Manifest.permission.CAMERA,
            ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                ErrorFactory.Action.TRACK, "camera", "CAMERA permission not received.",
                isTerminal = false
            )
        )
    )
}
