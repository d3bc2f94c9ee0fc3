@file:JvmName("HmsPollResultsManagerKt")

package live.hms.video.polls.network

/**
 * Log tag for this manager.
 */
private const val TAG = "HmsPollResultsManager"
