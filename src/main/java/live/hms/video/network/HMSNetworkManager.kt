/*
 * Reports how the device is connected, for subclasses to refine. The base version gives no real
 * type and does nothing on start or stop, while isConnectedOverWifi, which needs API 23, checks
 * the active network's transport.
 */
package live.hms.video.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.annotation.RequiresApi

open class HMSNetworkManager(hmsContext: Context) {

    open fun getConnectedNetworkType(): String {
        return ""
    }

    open fun start() {
        // nothing to do here
    }

    open fun stop() {
        // nothing to do here
    }

    private val connectivityManager =
        hmsContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @RequiresApi(Build.VERSION_CODES.M)
    fun isConnectedOverWifi(): Boolean {
        // No active network, or no capabilities for it, counts as not on Wi-Fi.
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
