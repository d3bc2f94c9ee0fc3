package live.hms.video.interactivity

/**
 * Log tag for this file.
 */
private const val TAG = "HmsInteractivityCenter"
