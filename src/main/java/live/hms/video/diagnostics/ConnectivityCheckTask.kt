/*
 * Requests a diagnostic room token for the region and hands it to HMSDiagnostics to join the
 * connectivity test room. A failed request is recorded in diagnostic.result.errors, and the test
 * is completed rather than left pending.
 */
package live.hms.video.diagnostics

import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.utils.HMSLogger

internal class ConnectivityCheckTask(private val region: String, private val diagnostic: HMSDiagnostics) {
    suspend fun run() {
        try {
            val diagnosticRoomTokenResponse =
                DiagnosticTokenService.getDiagnosticRoomToken(region, null)
            val token = diagnosticRoomTokenResponse.token
            // A response with no token doesn't join; the error is recorded and the test completed.
            if (token != null) {
                diagnostic.joinConnectivityTestRoom(token)
            } else {
                diagnostic.result.errors.add(ErrorFactory.GenericErrors.Unknown(ErrorFactory.Action.DIAGNOSTICS, "No token in the diagnostic token response"))
                diagnostic.handleTestCompletion()
            }
        } catch (e: HMSException) {
            HMSLogger.e("HMSDiagnostic", "Error in getting token from Diagnostic API :: ${e.message}")
            diagnostic.result.errors.add(e)
            diagnostic.handleTestCompletion()
        }
    }
}
