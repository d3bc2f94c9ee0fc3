/*
 * Collects outgoing audio stats for one track and condenses them into periodic AudioSamplesPublish
 * records. Callers feed raw readings through the two add overloads, then call shouldSample with a
 * timestamp. Once an interval has elapsed, or when the call is forced, the buffered readings are
 * averaged into one record and the per-interval buffers are cleared. Finished records pile up
 * until getCollectedSamples copies them out and resetSamples empties them.
 */
package live.hms.video.connection.stats.clientside.sampler

import live.hms.video.connection.stats.clientside.model.AudioAnalytics
import live.hms.video.connection.stats.clientside.model.AudioSamplesPublish

class LocalAudioStatsSampler(
    val SAMPLE_DURATION: Double,
    val trackId: String,
    val ssrc: String,
    val source: String = "regular",
) {
    private val localAudioSamples by lazy {
        mutableListOf<AudioSamplesPublish>()
    }
    var audioSampleWindowStart = 0.0
    private val roundTripTimeMs = mutableListOf<Long>()
    val jitterMs = mutableListOf<Double>()
    var totalPacketsLost: Long = 0L
    val avgBitrateBps = mutableListOf<Long>()
    val avgAvailableOutgoingBitrateBps = mutableListOf<Long>()

    /**
     * shouldSampleAudio runs before force is checked, so a forced call still opens a window when
     * none is open. Each empty buffer yields 0 instead of an average.
     */
    fun shouldSample(currentTimeStamp: Double, force: Boolean = false): Boolean {
        if (shouldSampleAudio(currentTimeStamp) || force) {
            localAudioSamples.add(
                AudioSamplesPublish(
                    timestamp = currentTimeStamp.toLong(),
                    avgRoundTripTimeMs = if (roundTripTimeMs.isEmpty()) 0 else roundTripTimeMs.average().toInt(),
                    avgJitterMs =  if (jitterMs.isEmpty()) 0f else jitterMs.average().toFloat(),
                    totalPacketsLost =  totalPacketsLost,
                    avgBitrateBps =  if (avgBitrateBps.isEmpty()) 0 else avgBitrateBps.average().toLong(),
                    avgAvailableOutgoingBitrateBps =   if (avgAvailableOutgoingBitrateBps.isEmpty()) 0 else avgAvailableOutgoingBitrateBps.average().toLong(),
                )
            )
            // reset also zeroes audioSampleWindowStart, so the call after a sample only reopens
            // the window. With SAMPLE_DURATION 5000, calls at 1000, 6000, 7000 and 12000 take
            // samples at 6000 and 12000.
            reset()
            return true
        }
        return false
    }

    private fun reset() {
        audioSampleWindowStart = 0.0
        roundTripTimeMs.clear()
        avgAvailableOutgoingBitrateBps.clear()
        jitterMs.clear()
        totalPacketsLost = 0L
        avgBitrateBps.clear()
    }

    fun add( availableOutgoingBitrate: Double, bitRate: Double) {
        avgAvailableOutgoingBitrateBps.add(availableOutgoingBitrate.toLong())
        // The rate is truncated before it is scaled, so 31.7 becomes 31000.
        avgBitrateBps.add(bitRate.toLong() * 1000)
    }

    fun add(jitter: Double, packetLoss: Int, roundTripTime: Double) {
        // Seconds become milliseconds, so 0.045 gives 45.
        roundTripTimeMs.add((roundTripTime * 1000).toLong())
        // Packet loss is overwritten rather than summed, so a sample carries the last value
        // reported in its interval.
        totalPacketsLost = packetLoss.toLong()
        jitterMs.add(jitter * 1000)
    }

    // The first call only starts the interval; later calls report true once SAMPLE_DURATION has elapsed.
    private fun shouldSampleAudio(currentTimeStamp: Double): Boolean {
        if (audioSampleWindowStart <= 0) {
            audioSampleWindowStart = currentTimeStamp
            return false
        }
        if (currentTimeStamp - audioSampleWindowStart >= SAMPLE_DURATION) {
            audioSampleWindowStart = currentTimeStamp
            return true
        }
        return false
    }

    fun hasSample(): Boolean {
        return localAudioSamples.isNotEmpty()
    }

    fun getCollectedSamples(force: Boolean = false): AudioAnalytics {
        // A forced sample is stamped with wall-clock milliseconds. The returned records are copies
        // and stay in the list until resetSamples is called.
        if (force) shouldSample(System.currentTimeMillis().toDouble(), force = true)
        return AudioAnalytics(
            audioSample = localAudioSamples.map{
                it.copy()
            },
            trackId = trackId,
            ssrc = ssrc,
            source=source
        )
    }

    fun resetSamples() {
        localAudioSamples.clear()
    }

    /**
     * Drops both the finished records and the interval still in progress.
     */
    fun clearCurrentSampledStats() {
        resetSamples()
        reset()
    }
}
