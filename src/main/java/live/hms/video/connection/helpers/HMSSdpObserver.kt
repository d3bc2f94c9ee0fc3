/*
 * Logs the result of each SDP create or set operation, tagged with the connection role. Successes
 * are logged at verbose level and failures at error level. The class is open so that callers can
 * subclass it and act on the results.
 */
package live.hms.video.connection.helpers

import live.hms.video.connection.models.HMSConnectionRole
import live.hms.video.utils.HMSLogger
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class HMSSdpObserver(
    private val role: HMSConnectionRole,
): SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {
        // Logs the full SDP text along with its type and character count.
        HMSLogger.v(TAG, "[$role] onCreateSuccess type=${sdp.type} [size=${sdp.description.length}] description=${sdp.description}")
    }

    override fun onSetSuccess() {
        HMSLogger.v(TAG, "[$role] onSetSuccess")
    }

    override fun onCreateFailure(error: String) {
        HMSLogger.e(TAG, "[$role] onCreateFailure error=$error")
    }

    override fun onSetFailure(error: String) {
        HMSLogger.e(TAG, "[$role] onSetFailure: error=$error")
    }

    companion object {
        const val TAG = "HMSSdpObserver"
    }
}
