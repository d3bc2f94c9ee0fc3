/*
 * Groups the token, peer id and endpoint into one immutable value with generated equality and
 * copy.
 */
package live.hms.video.transport.models

internal data class ConnectParameters(
    val token: String,
    val peerId: String,
    val endpoint: String
)
