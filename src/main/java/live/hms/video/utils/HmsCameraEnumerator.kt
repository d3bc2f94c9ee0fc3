package live.hms.video.utils

import android.content.Context
import org.webrtc.Camera2Enumerator

/**
 * The cameras Android's camera2 API reports. A camera the system can't reach surfaces as an
 * [android.util.AndroidException] (CameraAccessException), which HMSVideoCapturer reports as a
 * capture-device error.
 */
internal class HmsCameraEnumerator(context: Context) : Camera2Enumerator(context)
