package live.hms.video.sdk

import android.graphics.Bitmap

/**
 * Receives a single captured frame as a bitmap; this interface has no failure callback.
 */
interface HmsVideoFrameListener {
    /**
     * This callback function is called when a frame is captured from the video.
     *
     * @param bitmap The bitmap representation of the captured frame.
     */
    fun onFrameCaptured(bitmap: Bitmap)
}
