/*
 * Declares the stats a received track must expose: inbound-rtp counters such as loss and jitter,
 * plus fields shared with outbound stats, some overriding Track's members.
 */
package live.hms.video.connection.degredation

import java.math.BigInteger

abstract class RemoteTrack : Track() {
    // Inbound-rtp only
    abstract val ssrc: Long?
    abstract val packetsReceived: Long?
    abstract val packetsLost: Int?
    abstract val jitter: Double?
    abstract val lastPacketReceivedTimestamp: Double?

    // inbound / outbound
    abstract override val bytesTransported: BigInteger?
    abstract val timestampUs: Double?
    abstract override val trackIdentifier: String?
    abstract override val remoteTimestamp: Double?
    abstract val jitterBufferDelay: Double?
}
