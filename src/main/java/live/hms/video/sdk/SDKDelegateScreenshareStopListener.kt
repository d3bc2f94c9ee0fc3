/*
 * Handles the result of stopping screenshare from the notification: success and failure are only
 * logged at verbose level, and nothing else is done.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException
import live.hms.video.utils.HMSLogger

class SDKDelegateScreenshareStopListener : HMSActionResultListener {
    override fun onSuccess() {
        HMSLogger.v("SDKDelegate", "Screenshare successfully stopped from notification")
    }

    override fun onError(error: HMSException) {
        HMSLogger.v("SDKDelegate", "Screenshare could not be stopped from notification $error")
    }
}
