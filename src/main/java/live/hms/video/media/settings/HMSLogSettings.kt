/*
 * Log settings: storage is off by default, the log directory is capped at one megabyte and the
 * level is DEBUG.
 */
package live.hms.video.media.settings

import live.hms.video.utils.HMSLogger

data class HMSLogSettings(
    val maxDirSizeInBytes: Long = 1_000_000, // 1 MB
    val isLogStorageEnabled: Boolean = false,
    val level: HMSLogger.LogLevel = HMSLogger.LogLevel.DEBUG
)
