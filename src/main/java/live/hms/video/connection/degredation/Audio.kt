/*
 * Builds an immutable snapshot of one inbound audio stream's statistics by merging two sources: a
 * map of stat values keyed by name and an optional RTCStats object whose members supply the rest.
 * The single factory reads each value by key and casts it to its declared nullable type. It takes
 * a caller-supplied primary timestamp and passes the constructed record back. Any value absent
 * from its source is left null instead of defaulted, so consumers must handle nulls field by
 * field.
 */
package live.hms.video.connection.degredation

import java.math.BigInteger
import org.webrtc.RTCStats

/**
 * The private constructor makes the companion factory the only way to build an instance.
 * Properties marked override fill the shared RemoteTrack contract; the rest exist only for audio.
 */
data class Audio private constructor(
    override val jitter: Double?,
    override val packetsLost: Int?,
    override val bytesTransported: BigInteger?,
    override val packetsReceived: Long?,
    override val remoteTimestamp: Double?,
    override val timestampUs: Double?,
    override val trackIdentifier: String?,
    override val ssrc: Long?,
    override val lastPacketReceivedTimestamp: Double?,
    val ended: Boolean?,
    val detached: Boolean?,
    override val jitterBufferDelay: Double?,
    val jitterBufferEmittedCount: BigInteger?,
    val audioLevel: Double?,
    val totalAudioEnergy: Double?,
    val totalSamplesReceived: BigInteger?,
    val totalSamplesDuration: Double?,
    val concealedSamples: BigInteger?,
    val silentConcealedSamples: BigInteger?,
    val concealmentEvents: BigInteger?,
    val insertedSamplesForDeceleration: BigInteger?,
    val removedSamplesForAcceleration: BigInteger?,
    val jitterBufferFlushes: BigInteger?,
    val delayedPacketOutageSamples: BigInteger?,
    val relativePacketArrivalDelay: Double?,
    val jitterBufferTargetDelay: Double?,
    val interruptionCount: Long?,
    val totalInterruptionDuration: Double?
) : RemoteTrack() {
    /**
     * Holds only the factory; the class keeps no shared state.
     */
    companion object {
        /**
         * Takes jitter, loss, byte, packet, sample, concealment and level counters from audioStat.
         * Takes ended, detached, trackIdentifier and the extra jitter-buffer and interruption
         * fields from extraData's members. bytesTransported is read under the key "bytesReceived".
         * primaryTimestamp becomes timestampUs unchanged. When extraData is null, every field
         * drawn from it is null while the audioStat fields are still filled.
         */
        fun from(audioStat: Map<String, Any?>, extraData: RTCStats?, primaryTimestamp: Double): Audio {
            // remoteTimestamp comes from the extra stats object's own timestamp, so it can differ
            // from primaryTimestamp. For example, with extraData null, remoteTimestamp is null but
            // timestampUs still equals primaryTimestamp.
            val remoteTimeStamp = extraData?.timestampUs
            // Each nullable cast yields null for a missing key or a null value. A present value of
            // another type throws ClassCastException; for example, a packetsLost stored as Long
            // fails the Int cast.
            val jitter = audioStat["jitter"] as Double?
            val packetsLost = audioStat["packetsLost"] as Int?
            val bytesTransported = audioStat["bytesReceived"] as BigInteger?
            val packetsReceived = audioStat["packetsReceived"] as Long?
            val ssrc = audioStat["ssrc"] as Long?
            val lastPacketReceivedTimestamp = audioStat["lastPacketReceivedTimestamp"] as Double?
            val jitterBufferDelay = audioStat["jitterBufferDelay"] as Double?
            val jitterBufferEmittedCount = audioStat["jitterBufferEmittedCount"] as BigInteger?
            val totalSamplesReceived = audioStat["totalSamplesReceived"] as BigInteger?
            val totalSamplesDuration = audioStat["totalSamplesDuration"] as Double?
            val concealedSamples = audioStat["concealedSamples"] as BigInteger?
            val silentConcealedSamples = audioStat["silentConcealedSamples"] as BigInteger?
            val concealmentEvents = audioStat["concealmentEvents"] as BigInteger?
            val insertedSamplesForDeceleration = audioStat["insertedSamplesForDeceleration"] as BigInteger?
            val removedSamplesForAcceleration = audioStat["removedSamplesForAcceleration"] as BigInteger?
            val audioLevel = audioStat["audioLevel"] as Double?
            val totalAudioEnergy = audioStat["totalAudioEnergy"] as Double?
            val ended = extraData?.members?.get("ended") as Boolean?
            val detached = extraData?.members?.get("detached") as Boolean?
            val trackIdentifier = extraData?.members?.get("trackIdentifier") as String?
            val jitterBufferFlushes = extraData?.members?.get("jitterBufferFlushes") as BigInteger?
            val delayedPacketOutageSamples =
                extraData?.members?.get("delayedPacketOutageSamples") as BigInteger?
            val relativePacketArrivalDelay =
                extraData?.members?.get("relativePacketArrivalDelay") as Double?
            val jitterBufferTargetDelay = extraData?.members?.get("jitterBufferTargetDelay") as Double?
            val interruptionCount = extraData?.members?.get("interruptionCount") as Long?
            val totalInterruptionDuration =
                extraData?.members?.get("totalInterruptionDuration") as Double?

            return Audio(
                jitter = jitter,
                packetsLost = packetsLost,
                bytesTransported = bytesTransported,
                packetsReceived = packetsReceived,
                remoteTimestamp = remoteTimeStamp,
                timestampUs = primaryTimestamp,
                ended = ended,
                detached = detached,
                lastPacketReceivedTimestamp = lastPacketReceivedTimestamp,
                trackIdentifier = trackIdentifier,
                ssrc = ssrc,
                jitterBufferDelay = jitterBufferDelay,
                jitterBufferEmittedCount = jitterBufferEmittedCount,
                audioLevel = audioLevel,
                totalAudioEnergy = totalAudioEnergy,
                totalSamplesReceived = totalSamplesReceived,
                totalSamplesDuration = totalSamplesDuration,
                concealedSamples = concealedSamples,
                silentConcealedSamples = silentConcealedSamples,
                concealmentEvents = concealmentEvents,
                insertedSamplesForDeceleration = insertedSamplesForDeceleration,
                removedSamplesForAcceleration = removedSamplesForAcceleration,
                jitterBufferFlushes = jitterBufferFlushes,
                delayedPacketOutageSamples = delayedPacketOutageSamples,
                relativePacketArrivalDelay = relativePacketArrivalDelay,
                jitterBufferTargetDelay = jitterBufferTargetDelay,
                interruptionCount = interruptionCount,
                totalInterruptionDuration = totalInterruptionDuration
            )
        }
    }
}
