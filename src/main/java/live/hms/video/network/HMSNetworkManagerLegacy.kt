/*
 * Reports wifi or cellular from the active network's transport, and unknown below API 23, where
 * that check is unavailable.
 */
package live.hms.video.network

import android.content.Context
import android.os.Build

internal class HMSNetworkManagerLegacy(context: Context) : HMSNetworkManager(context) {
    override fun getConnectedNetworkType(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "unknown"
        return if (isConnectedOverWifi()) {
            "wifi"
        } else {
            "cellular"
        }
    }
}
