package live.hms.video.sdk

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.audio.BluetoothErrorType
import live.hms.video.audio.BluetoothPermissionHandler
import live.hms.video.sdk.models.role.HMSRole

/**
 * To master the art of requesting audio/video permissions before joining the session
 */
class PermissionsHandlers(
    private val bluetoothPermissionHandler: BluetoothPermissionHandler
){
    // Property to store CompletableDeferred object, used for awaits
    private var permissionsDeferred = CompletableDeferred<Boolean>()

    // Entry in the role's allowed publish list for audio
    private val AUDIO = "audio"

    // Entry in the role's allowed publish list for video
    private val VIDEO = "video"

    /**
     * Checks which audio/video permissions needed by the role aren't granted yet and reports them to the client,
     * by which client's onPermissionsRequested method would get triggered, then waits until they are accepted
     * @param hmsRole the role param for which permissions are to be checked.
     * @param context the context to check for permissions
     */
    suspend fun requestAndAwaitPermissions(
        hmsRole: HMSRole?,
        requestPermissionInterface: RequestPermissionInterface?,
        context: Context
    ) {
        // With no listener to forward the request to, nothing is checked and the call returns at
        // once without suspending.
        if (requestPermissionInterface != null) {
            val permissionsToRequest = ArrayList<String>()
            // A null role or one without publish params requests nothing, so the call returns
            // without waiting.
            hmsRole?.publishParams?.let { publishParams ->
                if (publishParams.allowed.contains(AUDIO)) {
                    if(ContextCompat.checkSelfPermission(context, RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED) {
                        permissionsToRequest.add(RECORD_AUDIO)
                    }
                }

                if (publishParams.allowed.contains(VIDEO)) {
                    if(ContextCompat.checkSelfPermission(context, CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
                        permissionsToRequest.add(CAMERA)
                    }
                }

                // Bluetooth errors don't add any permission to the request
                when(bluetoothPermissionHandler.hasBluetoothError(context)) {
                    BluetoothErrorType.NO_BLUETOOTH_PERMISSON,
                    BluetoothErrorType.NO_BLUETOOTH_CONNECT_PERMISSION -> {}
                    else -> {}
                }
            }
            // Only suspends when something is missing; when everything is already granted the
            // caller continues immediately.
            if (permissionsToRequest.isNotEmpty()) {
                // suspending thread here until the value of permissionsDeferred is set when permission is accepted
                permissionsDeferred = CompletableDeferred()
                requestPermissionInterface.onPermissionsRequested(permissionsToRequest)
                // Returns only after setPermissionsAccepted is called; nothing here times out or
                // reacts to a denial.
                permissionsDeferred.await()
            }
        }
    }

    /**
     * To set the value of permissionsDeferred, this would be used when the permission is accepted and
     * thread can move forward to further steps
     */
    fun setPermissionsAccepted() {
        // A second call, or a call with no request pending, has no effect on an already completed
        // deferred.
        permissionsDeferred.complete(true)
    }
}
