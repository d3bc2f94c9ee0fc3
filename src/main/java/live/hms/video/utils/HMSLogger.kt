/*
 * Filters log messages by severity and sends each one that passes to an optional injected Loggable
 * and then to Android's Log. SDK messages are checked against level, and WebRTC messages, mapped
 * from WebRTC severities, are checked against webRtcLogLevel. Both thresholds compare enum
 * ordinals, so setting either one to OFF silences that stream. Statistics maps go only to the
 * Loggable, with no filtering.
 */
package live.hms.video.utils

import android.os.Build
import android.util.Log
import org.webrtc.Logging
import org.webrtc.RTCStats

object HMSLogger {

    var level = LogLevel.DEBUG
    private var loggable: Loggable? = null

    /**
     * Declaration order is the ranking: log compares ordinals, so a message passes when its level
     * is at or after the threshold, e.g. WARN (3) passes DEBUG (1).
     */
    enum class LogLevel{
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        OFF
    }

    enum class LogFiles {
        STATISTICS
    }

    interface Loggable {
        fun onLogMessage(
            level: LogLevel,
            tag: String,
            message: String,
            isWebRtCLog: Boolean
        )

        /**
         * The default body does nothing, so a Loggable only has to implement onLogMessage.
         */
        fun onLogToFile(fileName: LogFiles, tag: String, message: Map<String, RTCStats>) = Unit
    }

    @JvmStatic
    fun logDeviceInfo(tag: String) {
        log(LogLevel.VERBOSE, tag, DEVICE_INFO.joinToString(separator = ", "))
    }

    fun injectLoggable(loggable: Loggable) {
        this.loggable = loggable
    }

    fun removeInjectedLoggable() {
        loggable = null
    }

    internal fun logFile(fileName: LogFiles, tag: String, message: Map<String, RTCStats>) {
        loggable?.onLogToFile(fileName, tag, message)
    }

    var webRtcLogLevel = LogLevel.ERROR

    internal fun webRTCLog(severity: Logging.Severity, tag: String, message: String) {
        // Severities without a case map to OFF, which any webRtcLogLevel below OFF filters out;
        // with webRtcLogLevel at OFF, such messages still pass and reach only the Loggable.
        val logLevel = when (severity) {
            Logging.Severity.LS_VERBOSE -> LogLevel.VERBOSE
            Logging.Severity.LS_INFO -> LogLevel.INFO
            Logging.Severity.LS_WARNING -> LogLevel.WARN
            Logging.Severity.LS_ERROR -> LogLevel.ERROR
            else -> LogLevel.OFF
        }
        log(logLevel, tag, message, isWebRTCLog = true)
    }

    fun i(tag: String, message: String) {
        log(LogLevel.INFO, tag, message)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        log(LogLevel.DEBUG, tag, message)
    }

    fun w(tag: String, message: String) {
        log(LogLevel.WARN, tag, message)
    }

    fun v(tag: String, message: String) {
        log(LogLevel.VERBOSE, tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        log(LogLevel.ERROR, tag, message)
    }

    fun w(tag: String, message: String, tr: Throwable) {
        log(LogLevel.WARN, tag, message, tr)
    }

    fun e(tag: String, message: String, tr: Throwable) {
        log(LogLevel.ERROR, tag, message, tr)
    }

    private fun log(
        level: LogLevel,
        tag: String,
        message: String,
        tr: Throwable? = null,
        isWebRTCLog: Boolean = false
    )
    {
        if (!isWebRTCLog && this.level.ordinal > level.ordinal)
            return
        else if (isWebRTCLog && webRtcLogLevel.ordinal > level.ordinal) {
            return
        }

        loggable?.onLogMessage(
            level = level,
            tag = tag,
            message = message,
            isWebRtCLog = isWebRTCLog
        )

        // OFF has no Android call, so it only reaches the Loggable; tr is passed on only for WARN
        // and ERROR.
        when (level) {
            LogLevel.VERBOSE -> Log.v(tag, message)
            LogLevel.DEBUG -> Log.d(tag, message)
            LogLevel.INFO -> Log.i(tag, message)
            LogLevel.WARN -> Log.w(tag, message, tr)
            LogLevel.ERROR -> Log.e(tag, message, tr)
            else -> {
            }
        }
    }

    /**
     * Built once, when the object is initialized, from Build fields; logDeviceInfo joins it with
     * commas at VERBOSE level.
     */
    val DEVICE_INFO = arrayOf(
        "Android SDK: " + Build.VERSION.SDK_INT,
        "Release: " + Build.VERSION.RELEASE,
        "Brand: " + Build.BRAND,
        "Device: " + Build.DEVICE,
        "Id: " + Build.ID,
        "Hardware: " + Build.HARDWARE,
        "Manufacturer: " + Build.MANUFACTURER,
        "Model: " + Build.MODEL,
        "Product: " + Build.PRODUCT
    )
}
