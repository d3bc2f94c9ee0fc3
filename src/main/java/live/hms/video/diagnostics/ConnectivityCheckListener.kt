package live.hms.video.diagnostics

import live.hms.video.diagnostics.models.ConnectivityCheckResult
import live.hms.video.diagnostics.models.ConnectivityState

/**
 * The interface that is used for receiving the results of the connectivity check.
 */
interface ConnectivityCheckListener {
    /**
     * Triggered when the connectivity state of the user changes
     *
     * @param state Provides connectivity state of the user
     * */
    fun onConnectivityStateChanged(state: ConnectivityState)

    /**
     * Triggered when the connectivity check completes
     *
     * @param result Provides the test result
     * */
    fun onCompleted(result: ConnectivityCheckResult)
}
