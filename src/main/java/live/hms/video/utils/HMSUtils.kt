package live.hms.video.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.Surface
import android.view.WindowManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import live.hms.video.events.AnalyticsEvent

object HMSUtils {

    private const val TAG = "HMSUtils"

    fun getUniqueEventId(event: AnalyticsEvent): String {
        // The same timestamp and name always give the same id. The abs of Int.MIN_VALUE stays
        // negative, so an id can begin with "-".
        return Math.abs((event.timestamp.toString() + event.name).hashCode()).toString()
    }

    fun getUserAgent(): String {
        // Spaces are replaced so the model stays one token in the agent string.
        val model = Build.MODEL.replace(" ", "_")
        val userAgent =  "hmsClient/2.4.1 Android/${Build.VERSION.SDK_INT} ($model)"
        HMSLogger.d(TAG, "getUserAgent: $userAgent")
        return userAgent
    }

    /**
     * Must stay above agentUrlEncoded. Initializers run in order, so the encoded value reads this
     * one.
     */
    val agent = getUserAgent()

    private fun getUserAgentEncoded(): String {
        return try {
            URLEncoder.encode(agent, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            // Fallback that keeps the agent free of spaces.
            agent.replace(" ", "_")
        }
    }

    val agentUrlEncoded = getUserAgentEncoded()

    /**
     * Returns the Android ID of the device.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        // toString() gives the text "null" when the setting is missing.
        val androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return androidId.toString()
    }

    /**
     * @return Returns the current display rotation in degrees (0, 90, 180 or 270).
     */
    fun getOrientation(context: Context): Int {

        val orientation = (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)
            ?.defaultDisplay?.rotation

        return when (orientation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            // Unknown rotations, or a missing WindowManager, count as 0.
            Surface.ROTATION_0 -> 0
            else -> 0
        }
    }

    /**
     * This method only checks if the orientation has been changed
     * If changes from portrait to reverse portrait then return false
     * If changes from landscape to reverse landscape then return false
     */
    fun hasOrientationChange(currentOrientation: Int, oldOrientation: Int): Boolean {
        // For example, 0 to 90 gives true, 0 to 180 gives false, and 270 to 0 gives true (the
        // difference is 270).
        return currentOrientation != oldOrientation && Math.abs(currentOrientation - oldOrientation) != 180
    }
}
