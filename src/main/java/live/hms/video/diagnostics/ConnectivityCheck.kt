package live.hms.video.diagnostics

import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.utils.HMSLogger

/**
 * Fetches credentials to join the diagnostic room and joins the room.
 * On failure the error is recorded and the test is completed.
 * @param region: `String`
 * @param timeInMillis: `Long`
 */
internal suspend fun HMSDiagnostics.checkConnectivityToken(region: String?, timeInMillis: Long) {
    try {
        // The second argument is passed as null.
        val tokenResponse = DiagnosticTokenService.getDiagnosticRoomToken(region, null)
        val token = tokenResponse.token
        // A null token skips the join; the error is recorded and the test completed.
        if(token != null) {
            joinConnectivityTestRoom(token, timeInMillis)
        } else {
            result.errors.add(ErrorFactory.GenericErrors.Unknown(ErrorFactory.Action.DIAGNOSTICS, "No token in the diagnostic token response"))
            handleTestCompletion()
        }
    } catch (e: HMSException) {
        HMSLogger.e("HMSDiagnostic", "Error in getting token from Diagnostic API :: ${e.message}")
        result.errors.add(e)
        handleTestCompletion()
    }
}
