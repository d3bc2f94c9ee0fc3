/*
 * Plain request holding a room code, where userId defaults to null when omitted.
 */
package live.hms.video.signal.init

data class TokenRequest(val roomCode : String, val userId : String? = null)
