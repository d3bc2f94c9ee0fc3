package live.hms.video.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Checks the permission that Bluetooth audio needs on this Android version.
 */
class BluetoothPermissionHandler {
    /**
     * Null when the permission is granted.
     */
    fun hasBluetoothError(context: Context): BluetoothErrorType? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 (S) only BLUETOOTH_CONNECT is checked.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                BluetoothErrorType.NO_BLUETOOTH_CONNECT_PERMISSION else null
        } else {
            // Below Android 12 only the older BLUETOOTH permission is checked.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                BluetoothErrorType.NO_BLUETOOTH_PERMISSON else null
        }
}
