/*
 * Collects publish-side audio stats for one track into time windows, and turns each closed window
 * into an AudioSamplesPublish entry. Callers feed values through the two add overloads, then call
 * shouldSample with a timestamp. Once SAMPLE_DURATION has passed since the window start, or when
 * forced, the buffered lists are averaged into one sample and cleared. getCollectedSamples returns
 * copies of the stored samples, and resetSamples or clearCurrentSampledStats drop them.
 */
package live.hms.video.connection.stats.clientside.sampler

import live.hms.video.connection.stats.clientside.model.AudioAnalytics
import live.hms.video.connection.stats.clientside.model.AudioSamplesPublish

/**
 * Statistics for publish audio.
 */
class PublishAudioStatsSampler constructor(
    val SAMPLE_DURATION: Double,
    val trackId: String,
    val ssrc: String,
    val source: String = "regular"
) {
    /**
     * Closed-window samples stay here until resetSamples or clearCurrentSampledStats, so repeated
     * getCollectedSamples calls return them again.
     */
    private val localAudioSamples: MutableList<AudioSamplesPublish> by lazy { mutableListOf() }
    var audioSampleWindowStart: Double = 0.0

    private val roundTripTimeMs = mutableListOf<Long>()
    val jitterMs = mutableListOf<Double>()
    /**
     * Holds the latest value passed to add rather than a sum, so a sample carries the last loss
     * count reported in its window.
     */
    var totalPacketsLost: Long = 0
    val avgBitrateBps = mutableListOf<Long>()
    val avgAvailableOutgoingBitrateBps = mutableListOf<Long>()

    fun shouldSample(currentTimeStamp: Double, force: Boolean = false): Boolean {
        if (shouldSampleAudio(currentTimeStamp) || force) {
            localAudioSamples.add(
                AudioSamplesPublish(
                    timestamp = currentTimeStamp.toLong(),
                    avgRoundTripTimeMs = if (roundTripTimeMs.isEmpty()) 0 else roundTripTimeMs.average().toInt(),
                    avgAvailableOutgoingBitrateBps = if (avgAvailableOutgoingBitrateBps.isEmpty()) 0 else avgAvailableOutgoingBitrateBps.average().toLong(),
                    avgBitrateBps = if (avgBitrateBps.isEmpty()) 0 else avgBitrateBps.average().toLong(),

                    avgJitterMs = if (jitterMs.isEmpty()) 0f else jitterMs.average().toFloat(),
                    totalPacketsLost = totalPacketsLost
                )
            )
            // Clearing starts the next window empty and also sets the window start back to zero.
            // The next shouldSampleAudio call then only records a new start and returns false.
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
        totalPacketsLost = 0
        avgBitrateBps.clear()
    }

    fun add(availableOutgoingBitrate: Double, bitRate: Double) {
        if(availableOutgoingBitrate != 0.0)
            avgAvailableOutgoingBitrateBps.add(availableOutgoingBitrate.toLong())

        // The rate is truncated before scaling, so 12.7 is stored as 12000.
        avgBitrateBps.add(bitRate.toLong() * 1000)

    }

    fun add(jitter: Double, packetLoss: Int, roundTripTime: Double) {
        // Seconds are converted to milliseconds, so 0.045 is stored as 45.
        roundTripTimeMs.add((roundTripTime * 1000).toLong())
        totalPacketsLost = packetLoss.toLong()
        jitterMs.add(jitter * 1000)
    }

    private fun shouldSampleAudio(currentTimeStamp: Double): Boolean {
        //Ignoring for very FIRST Sample..
        if (audioSampleWindowStart <= 0) {
            audioSampleWindowStart = currentTimeStamp
            return false
        } else if (currentTimeStamp - audioSampleWindowStart >= SAMPLE_DURATION) {
            audioSampleWindowStart = currentTimeStamp
            return true
        }

        return false
    }

    fun hasSample(): Boolean = localAudioSamples.isNotEmpty()

    fun getCollectedSamples(force:Boolean = false): AudioAnalytics {
        if (force) {
            // A forced sample is stamped with wall-clock milliseconds, whatever unit the caller's
            // own timestamps use.
            shouldSample(System.currentTimeMillis().toDouble(), force = force)
        }
        // The result is a new list, so clearing localAudioSamples afterwards leaves the returned
        // analytics unchanged.
        return AudioAnalytics(ArrayList(localAudioSamples.map { it.copy() }), trackId, ssrc, source)
    }

    fun resetSamples() {
        localAudioSamples.clear()
    }

    fun clearCurrentSampledStats() {
        resetSamples()
        reset()
    }

}
