/*
 * Reports the connection type and, on API 31 and up, tells cellular network kinds apart.
 * Construction builds a telephony callback that stores the network type from each display info
 * change. start registers that callback on a single-thread executor, and stop removes it.
 * getConnectedNetworkType checks Wi-Fi first; otherwise, on API 31 and up, it maps the stored type
 * through TelephonyUtil, and below that it reports plain cellular. Until start has run and a
 * callback has arrived, the mapping is handed null.
 */
package live.hms.video.network

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager

import androidx.annotation.RequiresApi

import java.util.concurrent.Executors

import live.hms.video.utils.HMSLogger
import live.hms.video.utils.TelephonyUtil

internal class HMSNetworkManagerApi31(context: Context) : HMSNetworkManager(context) {
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    private val exec = Executors.newSingleThreadExecutor()

    /**
     * Stays null until the first display info callback arrives after start(). Volatile, since the
     * callback writes it on exec while getConnectedNetworkType reads it on the caller's thread.
     */
    @Volatile
    var networkType: Int? = null

    private val callback : TelephonyCallback

    init {
        @RequiresApi(Build.VERSION_CODES.S)
        @SuppressLint("NewApi")
        class DisplayInfoCallback : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
            override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
                HMSLogger.d("HMSNetworkManager", "telephonyDisplayInfo :: $telephonyDisplayInfo")
                networkType = telephonyDisplayInfo.networkType
            }
        }

        // Built here on every API level, but it only receives callbacks once start registers it.
        callback = DisplayInfoCallback()
    }

    override fun getConnectedNetworkType(): String {
        // Below API 23 isConnectedOverWifi cannot be called, so the type is unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "unknown"
        return if (isConnectedOverWifi()) {
            "wifi"
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                TelephonyUtil.getNetworkType(networkType)
            } else {
                "cellular"
            }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    override fun start() {
        // register listener for telephony display info calls
        telephonyManager.registerTelephonyCallback(
            exec,
            callback
        )
    }

    @RequiresApi(Build.VERSION_CODES.S)
    override fun stop() {
        // Must receive the same callback instance that start registered.
        telephonyManager.unregisterTelephonyCallback(callback)
    }
}
