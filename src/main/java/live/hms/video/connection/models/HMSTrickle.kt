/*
 * Pairs an ICE candidate with the role of the connection it belongs to.
 */
package live.hms.video.connection.models

public data class HMSTrickle(
    public val candidate: HMSIceCandidate,
    public val role: HMSConnectionRole,
)
