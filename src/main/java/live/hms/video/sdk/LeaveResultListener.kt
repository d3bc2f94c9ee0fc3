/*
 * Completes leaving the meeting whatever the leave action's outcome: success and error both launch
 * leaveMeeting on HMSCoroutineScope.
 */
package live.hms.video.sdk

import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.utils.HMSCoroutineScope

class LeaveResultListener(private val delegate: SDKDelegate) : HMSActionResultListener {
    override fun onSuccess() {
        HMSCoroutineScope.launch {
            delegate.leaveMeeting()
        }
    }

    /**
     * The error is not passed on; teardown still runs.
     */
    override fun onError(error: HMSException) {
        HMSCoroutineScope.launch {
            delegate.leaveMeeting()
        }
    }
}
