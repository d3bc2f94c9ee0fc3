/*
 * Bundles the values for a join: token, peer id and name, a free-form data string, endpoint and a
 * server-side subscribe degradation flag.
 */
package live.hms.video.transport.models

internal data class JoinParameters(
    val token: String,
    val peerId: String,
    val peerName: String,
    val data: String,
    val endpoint: String,
    val serverSubscribeDegradation: Boolean
)
