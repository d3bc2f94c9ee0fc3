/*
 * A single error callback inherited by the action, message, preview and update listeners.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException

interface IErrorListener {
    fun onError(error: HMSException)
}
