/*
 * Gathers audio connection stats and, each time a timed window ends, averages them into one
 * AudioSample. Callers feed raw values through the two add overloads and then call shouldSample
 * with a timestamp. The first call only opens a window; a later call emits a sample once
 * SAMPLE_DURATION has passed. Emitted samples build up until getCollectedSamples copies them out,
 * and resetSamples or clearCurrentSampledStats drops them.
 */
package live.hms.video.connection.stats.clientside.sampler

import live.hms.video.connection.stats.clientside.model.AudioAnalytics
import live.hms.video.connection.stats.clientside.model.AudioSample

internal class AudioStatsSampler(
    val SAMPLE_DURATION: Double,
    val trackId: String,
    val ssrc: String,
    val source: String = "regular"
) {
    private val localAudioSamples by lazy { mutableListOf<AudioSample>() }
    var audioSampleWindowStart = 0.0

    private val roundTripTimeMs = mutableListOf<Long>()
    val jitterMs = mutableListOf<Double>()
    var totalPacketsLost = 0L
    val avgBitrateBps = mutableListOf<Long>()
    val avgAvailableOutgoingBitrateBps = mutableListOf<Long>()

    /**
     * Check if an audio sample should be added
     */
    fun shouldSample(currentTimeStamp: Double): Boolean {
        // Each average falls back to zero when its list got no values in this window.
        return if(shouldSampleAudio(currentTimeStamp)) {
            localAudioSamples.add(
                AudioSample(
                    timestamp = currentTimeStamp.toLong(),
                    avgRoundTripTimeMs = if(roundTripTimeMs.isEmpty()) 0 else roundTripTimeMs.average().toInt(),
                    avgAvailableOutgoingBitrateBps = if(avgAvailableOutgoingBitrateBps.isEmpty()) 0L else avgAvailableOutgoingBitrateBps.average().toLong(),
                    avgBitrateBps = if(avgBitrateBps.isEmpty()) 0L else avgBitrateBps.average().toLong(),
                    avgJitterMs = if(jitterMs.isEmpty()) 0F else jitterMs.average().toFloat(),
                    totalPacketsLost = totalPacketsLost,
                )
            )
            // reset zeroes the window start that shouldSampleAudio just set, so the next call only
            // reopens the window. With SAMPLE_DURATION 10, calls at 5 and 15 emit at 15, and calls
            // at 25 and 35 emit at 35.
            reset()
            return true
        } else {
            false
        }
    }

    private fun reset() {
        audioSampleWindowStart = 0.0
        roundTripTimeMs.clear()
        avgAvailableOutgoingBitrateBps.clear()
        jitterMs.clear()
        totalPacketsLost = 0L
        avgBitrateBps.clear()
    }

    fun add(
        roundTripTime: Double,
        availableOutgoingBitrate: Double,
        bitRate: Double
    ) {
        // Times come in seconds and are stored as whole milliseconds.
        roundTripTimeMs.add((roundTripTime * 1000).toLong())
        avgAvailableOutgoingBitrateBps.add(availableOutgoingBitrate.toLong())
        avgBitrateBps.add(bitRate.toLong())
    }

    fun add(
        jitter: Double,
        packetLoss: Int
    ) {
       // Overwritten rather than summed, so a sample keeps the last packetLoss value seen.
       totalPacketsLost = packetLoss.toLong()
       jitterMs.add(jitter * 1000)
    }

    private fun shouldSampleAudio(currentTimeStamp: Double): Boolean {
        // A start of zero or less means no window is open, so a timestamp of 0 never opens one.
        if(audioSampleWindowStart <= 0.0) {
            audioSampleWindowStart = currentTimeStamp
            return false
        }

        return if(currentTimeStamp - audioSampleWindowStart >= SAMPLE_DURATION) {
            audioSampleWindowStart = currentTimeStamp
            true
        } else false
    }

    fun hasSample() = localAudioSamples.isNotEmpty()

    /**
     * Returns a copy of the collected list of stats
     */
    fun getCollectedSamples(): AudioAnalytics {
        return AudioAnalytics(
            audioSample = localAudioSamples.map { it.copy() }.toMutableList(),
            trackId = trackId,
            ssrc = ssrc,
            source = source
        )
    }

    fun resetSamples() {
        localAudioSamples.clear()
    }

    /**
     * Drops both the emitted samples and the window still being gathered.
     */
    fun clearCurrentSampledStats() {
        resetSamples()
        reset()
    }
}
