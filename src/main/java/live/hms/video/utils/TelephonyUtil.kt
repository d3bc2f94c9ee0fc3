package live.hms.video.utils

import android.telephony.TelephonyManager

internal object TelephonyUtil {

    /**
     * To get the network type based on telephony
     * @param dataNetworkType network type that can be obtained from TelephonyManager
     * @return network type in human readable format using the int value
     */
    fun getNetworkType(dataNetworkType: Int?) = when (dataNetworkType) {
        // 2G-era codes, CDMA included, are all reported as "EDGE".
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_IDEN,
        TelephonyManager.NETWORK_TYPE_GSM
            -> "EDGE"

        // Every UMTS, HSPA, EVDO and TD-SCDMA variant is grouped under "3G".
        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EHRPD,
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA
            -> "3G"

        TelephonyManager.NETWORK_TYPE_LTE
            -> "LTE"

        TelephonyManager.NETWORK_TYPE_NR
        -> "5G"

        // IWLAN is cellular signalling carried over Wi-Fi, so it is reported as "WIFI", not a
        // mobile generation.
        TelephonyManager.NETWORK_TYPE_IWLAN
            -> "WIFI"

        else -> "UNKNOWN"
    }
}
